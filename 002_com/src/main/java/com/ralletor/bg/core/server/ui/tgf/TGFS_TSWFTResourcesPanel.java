/*
 * Builds a searchable, sectioned list of what a workflow tree depends on (smart names, tickets,
 * notification templates and the items named in ticket parameters) and lets the user jump from a
 * row to the node that uses it. refresh runs a WorkflowVisitor over the root handler, and the
 * visitor turns task and workflow nodes into Resource rows. Each row's path looks like "swft/7/3",
 * where the last segment is the node ID and the prefix is the workflow holding the node. Which
 * ticket parameters to read comes from a task dependency map, loaded from the configuration server
 * in addNotify before the first refresh. NodeChangeHandler then patches the list model as single
 * nodes change, and the search field's predicate filters rows through ResourceDictionary.
 * Selecting or clicking a row opens the owning workflow through the context and selects the node
 * in the editor.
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
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import org.jdom.Element;

/**
 * Panel that stacks the search field above the resource list. Its state is the two handlers, the
 * current workflow path and the dirty flag, which together decide when the list must be rebuilt on
 * becoming displayable.
 */
public class TGFS_TSWFTResourcesPanel extends JPanel {
	/**
	 * True when the list may no longer match the workflow. It is set at construction and in
	 * removeNotify, and cleared only at the end of a refresh that actually ran, so a refresh that
	 * returns early leaves it set.
	 */
	private boolean mDirty;
	private ResourceList mResources;	
	private ResourceListModel mResourcesListModel;
	/**
	 * Path of the workflow currently shown, such as "swft" or "swft/7". NodeChangeHandler appends
	 * node IDs to it to form resource paths, and openWorkflow compares targets against it.
	 */
	private String mWorkflowPath;	
	private NodeChangeHandler mNodeChangeHandler;
	
	/**
	 * Raised while NodeChangeHandler edits the list model, so that selection events caused by
	 * those edits are ignored by SelectionHandler instead of moving the editor's selection.
	 */
	private boolean mWorkflowIsAdjusting;
	
	/**
	 * Wires the search field, scope editor, predicate evaluator and list together. The smart-name
	 * model stays null and the list stays empty until refresh runs with a root handler.
	 */
	public TGFS_TSWFTResourcesPanel(){
		setOpaque(true);
		setBackground(BG_TDetailsPane.getDefaultBackground(this));
		
		mDirty = true;		
		mWorkflowIsAdjusting = false;
				
		mSearchField = new BG_TSearchField();
		
		// These names serve as both the scope keys and their labels. They must match the keys
		// ResourceDictionary answers, since it returns null for any other key.
		String[] scopeNames = new String[]{"name", "category", "searchName"};
		mScopeEditor = new BG_TScopeEditor(scopeNames, scopeNames);
		mScopeEditor.setSearchField(mSearchField);
		
		mEvaluator = new BG_TPredicateEvaluator<>();
		mEvaluator.setDictionary(new ResourceDictionary());
		
		mResourcesListModel = new ResourceListModel();
				
		// The list starts with an empty smart-name model for its renderer; refresh swaps in a
		// renderer built on the real model.
		mResources = new ResourceList(new SN_TModel());
		mResources.setModel(mResourcesListModel);		
		mResources.setBackground(getBackground());
		mResources.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		// The context menu only offers smart-name editing, so it is installed only when a default
		// editor exists. ComponentPopupMenu and EditSmartNameAction call getDefaultEditor without
		// a null check.
		if(SN_TDlg.getDefaultEditor() != null){
			mResources.setComponentPopupMenu(new ComponentPopupMenu());
		}
		
		mNodeChangeHandler = new NodeChangeHandler();
		
		BG_TScrollPane resourcesScrollPane = new BG_TScrollPane(mResources);
		resourcesScrollPane.setBorder(null);
		
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));		
		add(Box.createVerticalStrut(3));
		add(mSearchField);		
		add(Box.createVerticalStrut(3));
		add(resourcesScrollPane);
		
		mResources.getSelectionModel().addListSelectionListener(new SelectionHandler());
		mResources.addMouseListener(new MouseHandler());
		mResources.addFocusListener(new FocusHandler());
		
		// Each new predicate published by the scope editor replaces the list's filter; the rows
		// themselves are not rebuilt.
		mScopeEditor.addPropertyChangeListener("predicate", new PredicateChangeHandler());		
	}
	
	/**
	 * Points the panel at the handler of the workflow at path. The handler is kept as the root
	 * only when path is "swft", but every call makes it the current handler. The node listener
	 * moves from the old handler to the new one, and is attached here only while the panel is
	 * displayable, because addNotify attaches it otherwise.
	 */
	public void setSWFTHandler(TGFS_TSWFTHandler rootHandler, String path, String parentPath){
		if("swft".equals(path)){
			mWorkflowRootHandler = rootHandler;
		}
		
		if(mWorkflowHandler != null){
			mWorkflowHandler.removeWFNodeListener(mNodeChangeHandler);
		}
		
		mWorkflowPath = path;
		mWorkflowHandler = rootHandler;
		
		if(isDisplayable() && (mWorkflowHandler != null)){
			mWorkflowHandler.addWFNodeListener(mNodeChangeHandler);
		}
		
		// A rebuild happens here only if the list is stale and already shown; otherwise the next
		// addNotify does it.
		if(mDirty && isDisplayable()){
			refresh();
		}
	}

	/**
	 * Handler given for the "swft" path. refresh walks the whole tree from it, and
	 * newSmartNameModel starts from its smart-name table.
	 */
	private TGFS_TSWFTHandler mWorkflowRootHandler;
	/**
	 * Handler of the workflow currently open in the editor. Navigation, node selection and change
	 * events all go through it, and it may differ from the root.
	 */
	private TGFS_TSWFTHandler mWorkflowHandler;
	/**
	 * Context that openWorkflow uses to move between parent and child workflows. While it is null,
	 * clicks still select nodes in the current handler but never change the open workflow.
	 */
	public void setSWFTContext(TGFS_ISWFTContext context){
		mWorkflowContext = context;
	}
	
	/**
	 * Loads the task dependency map before any refresh, since the visitor reads it while
	 * classifying tickets. It then attaches the node listener and rebuilds the list if the list
	 * was marked stale while hidden.
	 */
	@Override
	public void addNotify() {
		super.addNotify();
		
		initializeTaskDepencencies();
		
		if(mWorkflowHandler != null){
			// TODO: the workflow handler can be changed arbitrarily by the UI, listening just to the child workflow is stupid, what if the user goes down a level?
			mWorkflowHandler.addWFNodeListener(mNodeChangeHandler);			
		}
		if(mDirty){
			refresh();
		}
	}
	
	/**
	 * Detaches the node listener while the panel is not shown, so changes made meanwhile are not
	 * tracked. Marking the list dirty makes the next addNotify rebuild it from the whole tree
	 * instead.
	 */
	@Override
	public void removeNotify() {
		mDirty = true;
		
		if(mWorkflowHandler != null){
			mWorkflowHandler.removeWFNodeListener(mNodeChangeHandler);
		}
		
		super.removeNotify();
	}

	/**
	 * Smart-name model built by the last refresh. The renderer, the search names, the node-change
	 * handler, the popup menu and the edit action all read it.
	 */
	private SN_TModel mSnModel;
	
	private BG_TSearchField mSearchField;
	private BG_TScopeEditor mScopeEditor;
	/**
	 * Evaluates search predicates against Resource rows through ResourceDictionary; the same
	 * instance is handed to each ResourceFilter.
	 */
	private BG_TPredicateEvaluator<Resource> mEvaluator;
	
	private TGFS_ISWFTContext mWorkflowContext;
	
	/**
	 * Rebuilds the whole list. A visitor walks the tree from the root handler, a fresh smart-name
	 * model is built, every row gets its search text from that model, and then the renderer and
	 * the rows are swapped in. Without a root handler nothing happens and mDirty stays true.
	 */
	private void refresh(){
		if(mWorkflowRootHandler == null){
			return;
		}
		
		// The no-argument visitor starts with an empty path, and the root beginWorkflow call sets
		// it to "swft", so paths match what openWorkflow and the change handler expect.
		WorkflowVisitor visitor = new WorkflowVisitor();
		mWorkflowRootHandler.accept(visitor);
				
		List<Resource> resources = visitor.getResources();		
		mSnModel = newSmartNameModel(visitor.getWorkflowParameters());
		updateSearchNames(resources, mSnModel);
		
		// The renderer is replaced because it formats smart names with the model it was created
		// with.
		mResources.setCellRenderer(new ResourceRenderer(mSnModel));
		mResourcesListModel.setResources(resources);
		
		mDirty = false;		
	}		
	
	/**
	 * Stores each row's name as formatted by the smart-name model, so the "searchName" scope can
	 * match formatted text and not only the raw name. It must use the same model as the renderer,
	 * or search and display would disagree.
	 */
	private void updateSearchNames(List<Resource> resources, SN_TModel snModel){
		SN_TTextFormat fmt = new SN_TTextFormat(snModel);
		for(Resource resource : resources){
			resource.setSearchName(fmt.format(resource.getName()));
		}		
	}	
	
	/**
	 * Configuration tree read from "Tasks/Dependencies". The per-category collectors look up their
	 * category and the ticket's task name in it again for every ticket.
	 */
	private BG_TTree mTaskDependenciesTree;	
	/**
	 * Maps a task name to the categories whose parameters may name resources for it. For example,
	 * a task listed under two categories maps to a set holding both names.
	 */
	private Map<String, Set<String>> mTaskDependencies;
	
	/**
	 * Runs once per panel. If the configuration read fails the tree stays null and the next
	 * addNotify tries again; once the tree is read, later calls return at once. Tasks under any
	 * child of "Tickets" get the category "Tickets", one hard-coded task gets its action-list
	 * category, and each named category adds the tasks listed below it. On an exception the trace
	 * is printed and the map is at least made empty, so visitTicket can still query it; entries
	 * added before the failure are kept.
	 */
	private void initializeTaskDepencencies(){
		if(mTaskDependenciesTree == null){
			try{
				CFS_TProxy configServer = (CFS_TProxy)BG_TResourceContainer.getInstance().getResource(CFS_TProxy.class);				
				mTaskDependenciesTree = (BG_TTree)configServer.Get("Tasks/Dependencies");
				
				mTaskDependencies = new HashMap<String, Set<String>>();
				
				BG_TTree tickets = mTaskDependenciesTree.GetChild("Tickets");
				
				if(tickets != null){
					String[] categories = tickets.GetChildrenList();
					
					// Only the task names under each ticket category are recorded here; which
					// parameters they read is looked up later by addTickets.
					for(int i = 0; i < categories.length; i++){
						BG_TTree listTree = tickets.GetChild(categories[i]);
						
						String[] taskNames = listTree.GetChildrenList();
						
						for(String taskName : taskNames){
							Set<String> categoryNames = mTaskDependencies.computeIfAbsent(taskName, x -> new HashSet<>());						
							categoryNames.add("Tickets");
						}
					}
				}
				
				// This task is not read from the tree. Its category is matched in visitTicket and
				// handled by the visitor's action-list collector with a fixed parameter path.
				mTaskDependencies.computeIfAbsent("PITSTOPTASK", x -> new HashSet<>())
								 .add("PitStopActionList");
				
				// Each string passed here must equal a case label in visitTicket. A category
				// recorded here without a matching case is stored but never acted on.
				addTaskDependencies(mTaskDependencies, mTaskDependenciesTree, "ArtProActionList");
				addTaskDependencies(mTaskDependencies, mTaskDependenciesTree, "CadDxfTunes");
				addTaskDependencies(mTaskDependencies, mTaskDependenciesTree, "CadStyles");
				addTaskDependencies(mTaskDependencies, mTaskDependenciesTree, "CadTunes");
				addTaskDependencies(mTaskDependencies, mTaskDependenciesTree, "DFS-CutWF");
				addTaskDependencies(mTaskDependencies, mTaskDependenciesTree, "DynamicMarks");
				addTaskDependencies(mTaskDependencies, mTaskDependenciesTree, "Files1");
				addTaskDependencies(mTaskDependencies, mTaskDependenciesTree, "Files2");
				addTaskDependencies(mTaskDependencies, mTaskDependenciesTree, "GVBarcode");
				addTaskDependencies(mTaskDependencies, mTaskDependenciesTree, "GVBraille");
				addTaskDependencies(mTaskDependencies, mTaskDependenciesTree, "GVDictionaries");
				addTaskDependencies(mTaskDependencies, mTaskDependenciesTree, "GVSetup");
				addTaskDependencies(mTaskDependencies, mTaskDependenciesTree, "GVText");
				addTaskDependencies(mTaskDependencies, mTaskDependenciesTree, "Marks");
				addTaskDependencies(mTaskDependencies, mTaskDependenciesTree, "PDFActionList");
				addTaskDependencies(mTaskDependencies, mTaskDependenciesTree, "PitStopProfiles");
				addTaskDependencies(mTaskDependencies, mTaskDependenciesTree, "Ppd");
				addTaskDependencies(mTaskDependencies, mTaskDependenciesTree, "Prc");
				addTaskDependencies(mTaskDependencies, mTaskDependenciesTree, "Scripts");
				addTaskDependencies(mTaskDependencies, mTaskDependenciesTree, "TilingTemplates");
			} catch(Exception e){
				e.printStackTrace();
				if(mTaskDependencies == null){
					mTaskDependencies = new HashMap<String, Set<String>>();
				}
			}
		}
	}
	
	/**
	 * Adds categoryName to the set of every task listed as a child of that category; a missing
	 * category node adds nothing. Example: a category with tasks "A" and "B" adds the category
	 * name to both tasks' sets, merged with any categories they already had.
	 */
	private static void addTaskDependencies(Map<String, Set<String>> taskDependencies, BG_TTree taskDependenciesTree, String categoryName){
		BG_TTree categoryNode = taskDependenciesTree.GetChild(categoryName);
		if(categoryNode != null){
			String[] taskNames = categoryNode.GetChildrenList();
			
			for(String taskName : taskNames){
				Set<String> categoryNames = taskDependencies.computeIfAbsent(taskName, x -> new HashSet<>());						
				categoryNames.add(categoryName);
			}
		}
	}
	
	private static Set<String> getOptions(Map<String, Object> mergedParameterTable, String propertyPath, BG_TTree propertyTree){		
		// Example: for "@Vitems" the key "items" is read. If it holds a list of two tables and the
		// tree has one child "url", each table's "url" string is collected, giving at most two
		// options.
		if(propertyPath.startsWith("@V")){
			String expressionPath = propertyPath.substring(2);
			Set<String> options = new HashSet<>();
			
			Object expression = mergedParameterTable.get(expressionPath);
			// A value that is not a list, and list entries that are not tables, contribute
			// nothing.
			if(expression instanceof List){
				List<?> children = (List<?>)expression;
				for(Object child : children){
					if(child instanceof Map){
						Map<String, Object> table = (Map<String, Object>)child;
						
						// Each tree child is itself a property path, so it may carry its own
						// prefix and recurse further.
						String[] properties = propertyTree.GetChildrenList();
						if(properties != null){
							for(String property : properties){
								Set<String> propertyOptions = getOptions(table, property, propertyTree.GetChild(property));
								if(propertyOptions != null){
									options.addAll(propertyOptions);
								}
							}
						}
					}
				}
			}
			
			return options;
		} else if(propertyPath.startsWith("@D")){
			String expressionPath = propertyPath.substring(2);
			Set<String> options = new HashSet<>();
			
			// The "@D" form reads one table and applies every tree child to it, unlike the plain
			// form below, which follows only the first child.
			Map<String, Object> table = (Map<String, Object>)mergedParameterTable.get(expressionPath);
			if(table != null){
				String[] properties = propertyTree.GetChildrenList();
				if(properties != null){
					for(String property : properties){
						Set<String> propertyOptions = getOptions(table, property, propertyTree.GetChild(property));
						if(propertyOptions != null){
							options.addAll(propertyOptions);
						}
					}
				}
			}
			
			return options;
		} else{
			// Plain keys: a String gives one option and an empty String none. A nested table or
			// sub-ticket is followed through the first tree child only. Any other value, including
			// a missing key, gives null.
			Object property = mergedParameterTable.get(propertyPath);
			if(property instanceof String){				
				String option = (String)property;
				if (option.isEmpty()) return null;
				return Collections.singleton(option);
			} else if(property instanceof Map){
				String[] properties = propertyTree.GetChildrenList();
				if(properties != null && properties.length > 0){
					String property1 = properties[0]; // bit of a hack here, assume the first sub-property contains the value to preview
					return getOptions((Map<String, Object>)property, property1, propertyTree.GetChild(property1));
				}
			} else if(property instanceof AT_TTicket){
				AT_TTicket subTicket = (AT_TTicket)property;
				// A sub-ticket is read through its parameter table, in the same way as a nested
				// table.
				Map<String, Object> table = subTicket.Parameters();
				
				String[] properties = propertyTree.GetChildrenList();
				if(properties != null && properties.length > 0){
					String property1 = properties[0]; // bit of a hack here, assume the first sub-property contains the value to preview
					return getOptions(table, property1, propertyTree.GetChild(property1));
				}
			}
			
			return null;
		}		
	}

	/**
	 * Builds the smart-name model used for rendering and search text. It starts from the root
	 * handler's name table, adds the task template names and task user template names from the
	 * configuration server, and defines the fixed ad hoc names. Any failure outside the numbered
	 * loop is rethrown as IllegalStateException, which refresh does not catch.
	 */
	private SN_TModel newSmartNameModel(List<String> parameters){
		if(mWorkflowRootHandler == null){
			return new SN_TModel();
		}
		try{
			T_TSmartNameMonitor dictionary = (T_TSmartNameMonitor) BG_TResourceContainer.getInstance().getResource(T_TSmartNameMonitor.class);
			CFS_TProxy configServer = (CFS_TProxy)BG_TResourceContainer.getInstance().getResource(CFS_TProxy.class);
			// The server tree name, in lower case, is the root key that both addAll calls use.
			String mRootKey = configServer.GetServerTreeName().toLowerCase();
			T_TName tname = mWorkflowRootHandler.getSmartNameModel().GetTName();
			T_TNameUtilities.addAll(tname, dictionary, configServer, mRootKey, "TaskTemplateNames", null, null);
			T_TNameUtilities.addAll(tname, dictionary, configServer, mRootKey, "TaskUserTemplateNames", null, null);
			
			int nAdHoc = 10; // number of numbered variants defined for each ad hoc name
			
			String[] xx = new String[]{"VLABEL", "HLABEL", // label size
					"VSIZE", "HSIZE", "VSTEP", "HSTEP", "VCOUNT", "HCOUNT", "ANGLE", // good ups size
					"GRIDVSIZE", "GRIDHSIZE", // grid size
					"TOP", "LEFT", "RIGHT", "BOTTOM", "BLEED"}; // good ups bounds
			// Each round appends the round number to every base name; for example, round 3 defines
			// "VLABEL3" through "BLEED3". Ten rounds of sixteen base names define 160 names. A
			// failure inside a round is printed and skips the rest of that round, but later rounds
			// still run.
			for(int i = 1; i <= nAdHoc; i++){
				try{
					for(int j = 0; j < xx.length; j++){
						String sName = xx[j] + i;
						defineAdHocTemplate(tname, sName);
					}
				} catch(Exception e){
					e.printStackTrace();
				}
			}
			// 16 bounds
			defineAdHocTemplate(tname, "VPLATEFIT");
			defineAdHocTemplate(tname, "HPLATEFIT");
			defineAdHocTemplate(tname, "VPLATE");
			defineAdHocTemplate(tname, "HPLATE");
			
			defineAdHocTemplate(tname, "VSHEETFIT");
			defineAdHocTemplate(tname, "HSHEETFIT");
			defineAdHocTemplate(tname, "VSHEETOFFSET");
			defineAdHocTemplate(tname, "HSHEETOFFSET");
			defineAdHocTemplate(tname, "VSHEET");
			defineAdHocTemplate(tname, "HSHEET");
			
			defineAdHocTemplate(tname, "SHEETTOP");
			defineAdHocTemplate(tname, "SHEETLEFT");
			defineAdHocTemplate(tname, "SHEETBOTTOM");
			defineAdHocTemplate(tname, "SHEETRIGHT");
			
			defineAdHocTemplate(tname, "NROFINKS");
			defineAdHocTemplate(tname, "NROFGRIDS");
			
			// The model wraps the same table the root handler exposes, now extended with the added
			// names.
			return new SN_TModel(tname);
		} catch(Exception e){
			throw new IllegalStateException(e);
		}
	}
	
	/**
	 * Defines sName as a name entry whose localised label and user description are sName itself.
	 * If setting the description fails with a missing key, the trace is printed and the definition
	 * stays.
	 */
	private static void defineAdHocTemplate(T_TName tname, String sName){
		tname.Define(sName, T_TName.sName, T_TName.sTable);
		tname.SetLocalised(sName, sName);
		try{
			tname.SetUserDescription(sName, sName);
		}catch (T_ENoSuchKeyException e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Makes the workflow at resourcePath the one shown, using relative moves through the context.
	 * Nothing happens without a context or when the target is already current. A target below the
	 * current path opens a child by its remaining segments; for example, current "swft/7" and
	 * target "swft/7/9" open child "9". Any other target first opens, as a parent, the longest
	 * prefix both paths share.
	 */
	private void openWorkflow(String resourcePath){
		if(mWorkflowContext == null){
			return;
		}
		
		if(mWorkflowPath.equals(resourcePath)){
			return;
		}
		
		if(resourcePath.startsWith(mWorkflowPath + "/")){
			String name = resourcePath.substring(mWorkflowPath.length() + 1);
			
			mWorkflowContext.openChildWorkflow(name);
		} else{
			// Example: current "swft/7/9" and target "swft/7". Segment "7" matches, so parentPath
			// becomes "swft/7"; segment "9" does not. The target equals that parent, so no child
			// is opened. A trailing slash is added on both sides so that "swft/7" does not match a
			// target "swft/70".
			String[] currentPath = mWorkflowPath.split("/");
			
			String parentPath = "swft";
			
			for(int i = 1; i < currentPath.length; i++){
				if((resourcePath + "/").startsWith(parentPath + "/" + currentPath[i] + "/")){
					parentPath += "/" + currentPath[i];
				}
			}
			
			mWorkflowContext.openParentWorkflow(parentPath);		
			
			if(!resourcePath.equals(parentPath)){
				String name = resourcePath.substring(mWorkflowPath.length() + 1);
				mWorkflowContext.openChildWorkflow(name);
			}
		}
	}
	
	/**
	 * Left clicks do what a selection change does and then add one step: a single click asks the
	 * editor to draw attention to the node, and a double click opens it for editing. Nothing
	 * happens unless exactly one row is selected.
	 */
	private class MouseHandler extends MouseAdapter{
		@Override
		public void mouseClicked(MouseEvent evt) {
			if(evt.getButton() == MouseEvent.BUTTON1){
				List<Resource> resources = mResources.getSelectedValuesList();
				if(resources.size() == 1){
					Resource theResource = resources.get(0);
					
					String resourcePath = theResource.getPath();
					
					// Resource paths end with the node ID, so the text before the last slash is
					// the path of the workflow holding the node. For example, "swft/7/3" gives
					// node "3" in workflow "swft/7".
					int trailingSlashIndex = resourcePath.lastIndexOf('/');
					
					String nodeId = resourcePath.substring(trailingSlashIndex + 1);
					String workflowPath = resourcePath.substring(0, trailingSlashIndex);
					
					openWorkflow(workflowPath);
					
					// The node is looked up in whatever handler mWorkflowHandler holds once
					// openWorkflow returns.
					WFE_TWFNode node = mWorkflowHandler.getWFNode(nodeId);
					
					mWorkflowHandler.ensureNodeIsVisible(node);
					mWorkflowHandler.setSelectedObjects(Collections.singleton(node));
					mWorkflowHandler.validate();
					mWorkflowHandler.repaint();
					// The editor is marked active only while the list has focus, in line with
					// FocusHandler.
					if(mResources.hasFocus()){
						mWorkflowHandler.setActive(true);
					} 
					
					if(evt.getClickCount() == 1){
						mWorkflowHandler.requestAttention(node);
					} else if(evt.getClickCount() == 2){					
						mWorkflowHandler.editNode(node);
					}
				}
			}
		}		
	}	
	
	/**
	 * Moves the editor to the node behind a newly selected row: it opens the node's workflow,
	 * scrolls to the node and selects it. Events caused by NodeChangeHandler edits are ignored,
	 * and so are intermediate adjusting events, so only a settled user selection navigates.
	 */
	private class SelectionHandler implements ListSelectionListener{
		@Override
		public void valueChanged(ListSelectionEvent evt) {
			if(mWorkflowIsAdjusting){
				return;
			}
			if(evt.getValueIsAdjusting()){
				return;
			}
			
			List<Resource> resources = mResources.getSelectedValuesList();			
			
			// Navigation runs only for a single selected row; an empty selection after filtering
			// does nothing.
			if(resources.size() == 1){
				Resource theResource = resources.get(0); 
				
				String resourcePath = theResource.getPath();
				
				int trailingSlashIndex = resourcePath.lastIndexOf('/');
				
				String nodeId = resourcePath.substring(trailingSlashIndex + 1);
				String workflowPath = resourcePath.substring(0, trailingSlashIndex);
				
				openWorkflow(workflowPath);
				
				WFE_TWFNode node = mWorkflowHandler.getWFNode(nodeId);
				
				mWorkflowHandler.ensureNodeIsVisible(node);
				mWorkflowHandler.setSelectedObjects(Collections.singleton(node));
				mWorkflowHandler.validate();
				mWorkflowHandler.repaint();
				if(mResources.hasFocus()){
					mWorkflowHandler.setActive(true);
				}
			}
		}
	}
	
	/**
	 * Keeps the editor's active flag equal to whether the resource list has focus.
	 */
	private class FocusHandler implements FocusListener{
		@Override
		public void focusGained(FocusEvent e) {
			mWorkflowHandler.setActive(true);
		}

		@Override
		public void focusLost(FocusEvent e) {
			mWorkflowHandler.setActive(false);
		}		
	}
	
	/**
	 * Installs a filter built from the scope editor's new predicate, or removes filtering when the
	 * predicate is null.
	 */
	private class PredicateChangeHandler implements PropertyChangeListener{
		@Override
		public void propertyChange(PropertyChangeEvent evt) {
			BG_IPredicate predicate = (BG_IPredicate)evt.getNewValue();
			
			if(predicate == null){
				mResources.setFilter(null);
			} else{
				mResources.setFilter(new ResourceFilter(mEvaluator, predicate));
			}
		}		
	}
	
	/**
	 * Keeps the list in step with edits to the current workflow without a full refresh. Each
	 * handler raises mWorkflowIsAdjusting for the whole update and lowers it in finally, so a
	 * failing visit still restores selection handling. Paths are built from mWorkflowPath, so rows
	 * belonging to other workflows are left untouched.
	 */
	private class NodeChangeHandler implements WFE_IWFNodeListener{
		@Override
		public void wfNodeAdded(WFE_TWFNodeEvent evt) {
			mWorkflowIsAdjusting = true;
			try{
				WFE_TWFNode node = (WFE_TWFNode)evt.getWFNode();
				
				// The visitor is rooted at the current workflow path, so new rows get paths of the
				// form mWorkflowPath + "/" + node ID.
				WorkflowVisitor visitor = new WorkflowVisitor(mWorkflowPath);
				mWorkflowHandler.accept(node, visitor);
				
				List<Resource> resources = visitor.getResources();			
				// Search names are computed with the model from the last refresh, the same model
				// the renderer formats with.
				updateSearchNames(resources, mSnModel);

				mResourcesListModel.addResources(resources);
			} finally{
				mWorkflowIsAdjusting = false;
			}
		}
	
		@Override
		public void wfNodeUpdated(WFE_TWFNodeEvent evt) {
			mWorkflowIsAdjusting = true;
			try{
				WFE_TWFNode node = (WFE_TWFNode)evt.getWFNode();
				
				WorkflowVisitor visitor = new WorkflowVisitor(mWorkflowPath);
				mWorkflowHandler.accept(node, visitor);
				
				// The node's old rows, and rows of anything nested under it, are removed before
				// the re-visited rows are added, so the update replaces them rather than keeping
				// both.
				String path = mWorkflowPath + "/" + node.getID(); 
				mResourcesListModel.removeResources(path);
				
				List<Resource> resources = visitor.getResources();
				updateSearchNames(resources, mSnModel);
				
				mResourcesListModel.addResources(resources);
			} finally{
				mWorkflowIsAdjusting = false;
			}
		}
	
		@Override
		public void wfNodeRemoved(WFE_TWFNodeEvent evt) {
			mWorkflowIsAdjusting = true;
			try{
				WFE_TWFNode wfNode = (WFE_TWFNode)evt.getWFNode();
				
				// Removing by prefix also drops rows of workflows nested under the removed node.
				String path = mWorkflowPath + "/" + wfNode.getID();
				mResourcesListModel.removeResources(path);
			} finally{
				mWorkflowIsAdjusting = false;
			}
		}		
	}
	
	/**
	 * Turns visited nodes into Resource rows. mPath tracks the workflow being visited:
	 * beginWorkflow appends a segment and endWorkflow removes it, so every begin must be matched
	 * by an end. One crawler is reused for every node.
	 */
	private class WorkflowVisitor implements TGFS_ISWFTVisitor{					
		/**
		 * Reused crawler. Its set keeps growing until cleared, so each visit clears it after
		 * copying the names; otherwise names would be attributed to the next node as well.
		 */
		private SmartNameCrawler mCrawler;
		private String mPath;
		private List<Resource> mResources;
		private List<String> mWorkflowParameters;
		
		/**
		 * Constructor for a full walk. The top-level beginWorkflow, which has no task node, then
		 * sets the path to "swft".
		 */
		public WorkflowVisitor(){
			this("");
		}
		
		public WorkflowVisitor(String rootPath){
			mPath = rootPath;
			mCrawler = new SmartNameCrawler();
			mResources = new ArrayList<>();
			mWorkflowParameters = new ArrayList<>();
		}
		
		/**
		 * Handles the three ways a task node can hold its ticket. A copied ticket is examined in
		 * full through visitTicket, except when its task name is "swft". A smart ticket spec adds
		 * the smart names it depends on plus one TICKET row. A referenced ticket adds one TICKET
		 * row only.
		 */
		@Override
		public void visitTaskNode(TGFS_TBSTaskNode taskNode) {
			String path = mPath + "/" + taskNode.getID();
			Point location = taskNode.getPreferredLocation();
			
			if(taskNode.hasCopiedTicketSpec()){
				AT_TTicket ticket = taskNode.getTicket();
				
				if(!"swft".equals(ticket.TaskName())){
					visitTicket(ticket, path, location);
				}
			} else if(taskNode.hasSmartTicketSpec()){
				String ticketSpec = taskNode.getTicketSpec();
				String ticketName = TGFS_TTicket.ShortTicketName(ticketSpec);				
				
				mCrawler.processObject(ticketSpec);

				Set<String> smartNames = mCrawler.get();
				
				for(String smartName : smartNames){
					// Each dependency becomes a row named "<<name/>>" whose resource value is the
					// bare name, which NameFormatter and the edit action look up.
					String smartNameSpec = "<<" + smartName + "/>>";
					
					mResources.add(new Resource(Resource.Type.SMART_NAME, smartNameSpec, smartName, path, location));
				}
				
				mCrawler.clear();
				
				// The TICKET row shows the short name and keeps the full spec as its value.
				mResources.add(new Resource(Resource.Type.TICKET, ticketName, ticketSpec, path, location));				
			} else if(taskNode.hasReferencedTicketSpec()){
				String ticketName = taskNode.getTicket().Name();
				String shortName = TGFS_TTicket.ShortTicketName(ticketName);
				
				mResources.add(new Resource(Resource.Type.TICKET, shortName, ticketName, path, location));				
			}
		}

		/**
		 * Serialises the node into a scratch XML element and crawls all element text for smart
		 * names. For nodes of type "tkupd" it also wraps each listed parameter name as "<<wfp."
		 * plus the encoded name plus "/>>" before crawling, so that the workflow parameters named
		 * there are reported. Every name found becomes a SMART_NAME row for this node.
		 */
		@Override
		public void visitWorkflowNode(WFE_TWFNode node) {
			String path = mPath + "/" + node.getID();
			Point location = node.getPreferredLocation();
			
			Element element = new Element("resources");
			node.toXML(new WFE_TResourceManager(element));
				
			mCrawler.processObject(element);
			
			if("tkupd".equals(node.getType())){
				// This chain reads the serialised node through a resource, tkupd, parameters
				// structure.
				Element resourceElement = element.getChild("resource");
				Element tkupdElement = resourceElement.getChild("tkupd");
				Element parametersElement = tkupdElement.getChild("parameters");
				
				List<Element> parameters = parametersElement.getChildren("parameter");				
				for(Element parameter : parameters){					
					String name = (String)parameter.getChildText("nam");
					
					mCrawler.process("<<wfp." + T_TName.Encode(name) + "/>>");
				}
			}
			
			Set<String> smartNames = mCrawler.get();
			
			for(String smartName : smartNames){
				String smartNameSpec = "<<" + smartName + "/>>";
				
				mResources.add(new Resource(Resource.Type.SMART_NAME, smartNameSpec, smartName, path, location));
			}
			
			mCrawler.clear();
		}

		/**
		 * A null task node marks the root and resets the path to "swft"; otherwise the task node's
		 * ID is appended. Example: entering task node 7 from "swft" gives "swft/7".
		 */
		@Override
		public void beginWorkflow(TGFS_TSWFTHandler handler, TGFS_TBSTaskNode taskNode) {
			if(taskNode != null){
				mPath += "/" + taskNode.getID();
			} else{
				mPath = "swft"; 
			}
		}

		@Override
		public void endWorkflow(TGFS_TSWFTHandler workflowHandler,TGFS_TBSTaskNode taskNode) {
			// Drops the last segment, for example going back from "swft/7/9" to "swft/7"; leaving
			// the root resets the path to empty.
			if(taskNode != null){
				int trailingSlash = mPath.lastIndexOf('/');
				
				mPath = mPath.substring(0, trailingSlash);
			} else{
				mPath = "";
			}
		}		
		
		/**
		 * Returns the list itself, so rows added later by this visitor would show up in it.
		 */
		public List<Resource> getResources(){
			return mResources;
		}
		
		public List<String> getWorkflowParameters(){
			return mWorkflowParameters;
		}
		
		/**
		 * Collects smart names and notification templates from every copied ticket, then runs the
		 * matching collector for each category recorded for its task name. A task with no entry in
		 * the dependency map yields only those first two kinds of rows, and a category without a
		 * case label is ignored.
		 */
		private void visitTicket(AT_TTicket ticket, String path, Point location){
			addSmartNames(ticket, path, location);
			addNotificationTemplates(ticket, path, location);
			
			String taskName = ticket.TaskName();
			Set<String> categoryNames = mTaskDependencies.get(taskName);
			
			if(categoryNames != null){
				for(String categoryName : categoryNames){
					switch(categoryName){
						case "Tickets": {
							addTickets(ticket, path, location);
							break; 
						}
						case "ArtProActionList": {
							addArtProActionList(ticket, path, location);
							break; 
						}
						case "CadDxfTunes": {
							addCadDxfTunes(ticket, path, location);
							break; 
						}
						case "CadStyles": {
							addCadStyles(ticket, path, location);
							break; 
						}
						case "CadTunes": {
							addCadTunes(ticket, path, location);
							break; 
						}
						case "DFS-CutWF": {
							addDfsCutWf(ticket, path, location);
							break; 
						}
						case "DynamicMarks": {
							addDynamicMarks(ticket, path, location);
							break; 
						}
						case "Files1": {
							addFiles1(ticket, path, location);
							break; 
						}
						case "Files2": {
							addFiles2(ticket, path, location);
							break; 
						}
						case "GVBarcode": {
							addGvBarcode(ticket, path, location);
							break; 
						}
						case "GVBraille": {
							addGvBraille(ticket, path, location);
							break; 
						}
						case "GVDictionaries": {
							addGvDictionaries(ticket, path, location);
							break; 
						}
						case "GVSetup": {
							addGvSetup(ticket, path, location);
							break; 
						}
						case "GVText": {
							addGvText(ticket, path, location);
							break; 
						}
						case "Marks": {
							addMarks(ticket, path, location);
							break; 
						}
						case "PDFActionList": {
							addPdfActionLists(ticket, path, location);
							break; 
						}
						case "PitStopProfiles": {
							addPitStopProfiles(ticket, path, location);
							break; 
						}
						case "PitStopActionList": {
							addPitStopActionLists(ticket, path, location);
							break; 
						}
						case "Prc": {
							addPrc(ticket, path, location);
							break;
						}
						case "Scripts": {
							addScripts(ticket, path, location);
							break; 
						}
						case "TilingTemplates": {
							addTilingTemplates(ticket, path, location);
							break; 
						}
					}
				}
			}
		}
		
		/**
		 * Crawls the public parameters, parameters, task info and ticket info for smart-name
		 * dependencies. It adds workflow-parameter names taken from checkpoint parameters and from
		 * the token map, then emits one row per name found and clears the crawler.
		 */
		private void addSmartNames(AT_TTicket ticket, String path, Point location){
			mCrawler.processObject(ticket.PublicParameters());
			mCrawler.processObject(ticket.Parameters());
			mCrawler.processObject(ticket.TaskInfo());
			mCrawler.processObject(ticket.TicketInfo());
			
			// Checkpoint tickets list entries under "PARAMETERS"; only entries of Type "Workflow"
			// with a non-empty Name are used. A fully resolved name is wrapped as a
			// workflow-parameter reference and crawled. Otherwise the raw name is crawled and also
			// added directly as a "wfp." row.
			if("checkpoint".equals(ticket.TaskName())){
				List<?> parameters = (List<?>) ticket.Parameters().get("PARAMETERS");
				if(parameters != null){
					Iterator<?> itr = parameters.iterator();
					while(itr.hasNext()) {
						@SuppressWarnings("unchecked")
						Map<String, Object> parameter = (Map<String, Object>) itr.next();
						String type = (String)parameter.get("Type");
						if ("Workflow".equals(type)) {
							String name = (String)parameter.get("Name");
							if (name != null && !name.isEmpty()) {
								if (T_TName.IsFullyResolved (name)) {
									mCrawler.process("<<wfp." + T_TName.Encode(name) + "/>>");
								} else {
									mCrawler.process(name);
									mResources.add(new Resource(Resource.Type.SMART_NAME, "wfp." + name, "wfp." + name, path, location));
								}
							}
						}
					}
				}
			}
			// The values of the token map follow the same rule, except that names that are not
			// fully resolved are added as rows without being crawled.
			Hashtable<?, ?> wfTokens = ticket.GetToken2WorkflowParameterMap();
			if (wfTokens != null) {
				Iterator<?> it = wfTokens.values().iterator();
				while (it.hasNext()) {
					Object wfToken = it.next();
					if (wfToken instanceof String) {
						String tokenName = (String) wfToken;
						if (tokenName != null && !tokenName.isEmpty()) {
							if (T_TName.IsFullyResolved (tokenName)) {
								mCrawler.process("<<wfp." + T_TName.Encode(tokenName) + "/>>");
							} else {
								mResources.add(new Resource(Resource.Type.SMART_NAME, "wfp." + tokenName, "wfp." + tokenName, path, location));
							}
						}
					}
				}
			}
			
			// Rows from crawling are named "<<name/>>". The direct "wfp." rows above have no
			// markers, so NameFormatter shows them unchanged unless the model knows them.
			for(String smartName : mCrawler.get()){
				String smartNameSpec = "<<" + smartName + "/>>";
				
				mResources.add(new Resource(Resource.Type.SMART_NAME, smartNameSpec, smartName, path, location));
			}
			
			mCrawler.clear();
		}
		
		/**
		 * Adds one row per distinct template ID in the ticket info's "Notification" list. Missing
		 * ticket info, an empty list, or entries without a Template add nothing. The set removes
		 * repeats within one ticket only.
		 */
		private void addNotificationTemplates(AT_TTicket ticket, String path, Point location){
			Hashtable<?, ?> ticketInfo = ticket.TicketInfo();
			if(ticketInfo == null){
				return;
			}
			BG_TList notificationList = (BG_TList)ticketInfo.get("Notification");
			if(notificationList == null || notificationList.isEmpty()){
				return;
			}
			
			Set<String> templates = new HashSet<>();
			
			Enumeration<?> notifications = notificationList.elements();
			while(notifications.hasMoreElements()){
				@SuppressWarnings("unchecked")
				Map<String, Object> notification = (Map<String, Object>)notifications.nextElement();
				String sTemplateID = (String)notification.get("Template");
                if ((sTemplateID != null) && !sTemplateID.isEmpty()){
                	templates.add(sTemplateID);
                }
			}
            
            for(String template : templates){
            	mResources.add(new Resource(Resource.Type.NOTIFICATION_TEMPLATE, template, template, path, location));
            }
		}
		
		/**
		 * Unlike the other collectors, this one searches every category under "Tickets" for the
		 * task name, because the dependency map records only "Tickets" and not which child listed
		 * the task. Each property listed there is read with getOptions, and every option becomes a
		 * TICKET row named by its short ticket name.
		 */
		private void addTickets(AT_TTicket ticket, String path, Point location){
    		String taskName = ticket.TaskName();
    		
    		BG_TTree ticketsTree = mTaskDependenciesTree.GetChild("Tickets");
    		
    		String[] categoryNames = ticketsTree.GetChildrenList();
    		
    		for(String categoryName : categoryNames){
    			BG_TTree allTicketTasknames = ticketsTree.GetChild(categoryName);
	    		BG_TTree taskNames = allTicketTasknames.GetChild(taskName);
	    		
	    		if(taskNames != null){
	    			String[] propertyNames = taskNames.GetChildrenList();
	    			
	    			for(String propertyName : propertyNames){
	    				Set<String> options = getOptions(ticket.Parameters(), propertyName, taskNames.GetChild(propertyName));
	    				
	    				if(options != null){
		    				for(String option : options){
		    					String shortName = TGFS_TTicket.ShortTicketName(option);		    					
		    					mResources.add(new Resource(Resource.Type.TICKET, shortName, option, path, location));
		    				}
	    				}
	    			}
	    		}
    		}
		}
		
		/**
		 * Follows the pattern of the collectors below: find this task under the category's tree
		 * node, read each listed property with getOptions, and add one row of the category's type
		 * per option. A task not listed there adds nothing. Options are deduplicated per property
		 * only, so the same value named by two properties gives two rows.
		 */
		private void addArtProActionList(AT_TTicket ticket, String path, Point location){
    		String taskName = ticket.TaskName();
    		
    		BG_TTree allTaskNames = mTaskDependenciesTree.GetChild("ArtProActionList");
    		BG_TTree taskNames = allTaskNames.GetChild(taskName);
    		
    		if(taskNames != null){
    			String[] propertyNames = taskNames.GetChildrenList();
    			
    			for(String propertyName : propertyNames){
    				Set<String> options = getOptions(ticket.Parameters(), propertyName, taskNames.GetChild(propertyName));
    				
    				if(options != null){
	    				for(String option : options){
	    					mResources.add(new Resource(Resource.Type.ART_PRO_ACTION_LIST, option, option, path, location));
	    				}
    				}
    			}
    		}
		}
		
		/**
		 * Collects options listed under "CadDxfTunes" as CAD_DXF_TUNE rows.
		 */
		private void addCadDxfTunes(AT_TTicket ticket, String path, Point location){
    		String taskName = ticket.TaskName();
    		
    		BG_TTree allTaskNames = mTaskDependenciesTree.GetChild("CadDxfTunes");
    		BG_TTree taskNames = allTaskNames.GetChild(taskName);
    		
    		if(taskNames != null){
    			String[] propertyNames = taskNames.GetChildrenList();
    			
    			for(String propertyName : propertyNames){
    				Set<String> options = getOptions(ticket.Parameters(), propertyName, taskNames.GetChild(propertyName));
    				
    				if(options != null){
	    				for(String option : options){
	    					mResources.add(new Resource(Resource.Type.CAD_DXF_TUNE, option, option, path, location));
	    				}
    				}
    			}
    		}
		}
		
		/**
		 * Collects options listed under "CadStyles" as CAD_STYLE rows.
		 */
		private void addCadStyles(AT_TTicket ticket, String path, Point location){
    		String taskName = ticket.TaskName();
    		
    		BG_TTree allTaskNames = mTaskDependenciesTree.GetChild("CadStyles");
    		BG_TTree taskNames = allTaskNames.GetChild(taskName);
    		
    		if(taskNames != null){
    			String[] propertyNames = taskNames.GetChildrenList();
    			
    			for(String propertyName : propertyNames){
    				Set<String> options = getOptions(ticket.Parameters(), propertyName, taskNames.GetChild(propertyName));
    				
    				if(options != null){
	    				for(String option : options){
	    					mResources.add(new Resource(Resource.Type.CAD_STYLE, option, option, path, location));
	    				}
    				}
    			}
    		}
		}
		
		/**
		 * Collects options listed under "CadTunes" as CAD_TUNE rows.
		 */
		private void addCadTunes(AT_TTicket ticket, String path, Point location){
    		String taskName = ticket.TaskName();
    		
    		BG_TTree allTaskNames = mTaskDependenciesTree.GetChild("CadTunes");
    		BG_TTree taskNames = allTaskNames.GetChild(taskName);
    		
    		if(taskNames != null){
    			String[] propertyNames = taskNames.GetChildrenList();
    			
    			for(String propertyName : propertyNames){
    				Set<String> options = getOptions(ticket.Parameters(), propertyName, taskNames.GetChild(propertyName));

    				if(options != null){
	    				for(String option : options){
	    					mResources.add(new Resource(Resource.Type.CAD_TUNE, option, option, path, location));
	    				}
    				}
    			}
    		}
		}
		
		/**
		 * Collects options listed under "DFS-CutWF" as DFS_CUTTING_FLOW rows; the hyphenated tree
		 * key matches the case label in visitTicket.
		 */
		private void addDfsCutWf(AT_TTicket ticket, String path, Point location){
    		String taskName = ticket.TaskName();
    		
    		BG_TTree allTaskNames = mTaskDependenciesTree.GetChild("DFS-CutWF");
    		BG_TTree taskNames = allTaskNames.GetChild(taskName);
    		
    		if(taskNames != null){
    			String[] propertyNames = taskNames.GetChildrenList();
    			
    			for(String propertyName : propertyNames){
    				Set<String> options = getOptions(ticket.Parameters(), propertyName, taskNames.GetChild(propertyName));
    				
    				if(options != null){
	    				for(String option : options){
	    					mResources.add(new Resource(Resource.Type.DFS_CUTTING_FLOW, option, option, path, location));
	    				}
    				}
    			}
    		}
		}
		
		/**
		 * Collects options listed under "DynamicMarks" as DYNAMIC_MARK rows.
		 */
		private void addDynamicMarks(AT_TTicket ticket, String path, Point location){
    		String taskName = ticket.TaskName();
    		
    		BG_TTree allTaskNames = mTaskDependenciesTree.GetChild("DynamicMarks");
    		BG_TTree taskNames = allTaskNames.GetChild(taskName);
    		
    		if(taskNames != null){
    			String[] propertyNames = taskNames.GetChildrenList();
    			
    			for(String propertyName : propertyNames){
    				Set<String> options = getOptions(ticket.Parameters(), propertyName, taskNames.GetChild(propertyName));
    				
    				if(options != null){
	    				for(String option : options){
	    					mResources.add(new Resource(Resource.Type.DYNAMIC_MARK, option, option, path, location));
	    				}
    				}
    			}
    		}
		}
		
		/**
		 * Collects options listed under "Files1" as FILE rows.
		 */
		private void addFiles1(AT_TTicket ticket, String path, Point location){
    		String taskName = ticket.TaskName();
    		
    		BG_TTree allTaskNames = mTaskDependenciesTree.GetChild("Files1");
    		BG_TTree taskNames = allTaskNames.GetChild(taskName);
    		
    		if(taskNames != null){
    			String[] propertyNames = taskNames.GetChildrenList();
    			
    			for(String propertyName : propertyNames){
    				Set<String> options = getOptions(ticket.Parameters(), propertyName, taskNames.GetChild(propertyName));
    				
    				if(options != null){
	    				for(String option : options){
	    					mResources.add(new Resource(Resource.Type.FILE, option, option, path, location));
	    				}
    				}
    			}
    		}
		}
		
		/**
		 * Collects options listed under "Files2", also as FILE rows, so both file categories share
		 * one section and one icon.
		 */
		private void addFiles2(AT_TTicket ticket, String path, Point location){
    		String taskName = ticket.TaskName();
    		
    		BG_TTree allTaskNames = mTaskDependenciesTree.GetChild("Files2");
    		BG_TTree taskNames = allTaskNames.GetChild(taskName);
    		
    		if(taskNames != null){
    			String[] propertyNames = taskNames.GetChildrenList();
    			
    			for(String propertyName : propertyNames){
    				Set<String> options = getOptions(ticket.Parameters(), propertyName, taskNames.GetChild(propertyName));
    				
    				if(options != null){
	    				for(String option : options){
	    					mResources.add(new Resource(Resource.Type.FILE, option, option, path, location));
	    				}
    				}
    			}
    		}
		}
		
		/**
		 * Collects options listed under "GVBarcode" as BARCODE_PROFILE rows.
		 */
		private void addGvBarcode(AT_TTicket ticket, String path, Point location){
    		String taskName = ticket.TaskName();
    		
    		BG_TTree allTaskNames = mTaskDependenciesTree.GetChild("GVBarcode");
    		BG_TTree taskNames = allTaskNames.GetChild(taskName);
    		
    		if(taskNames != null){
    			String[] propertyNames = taskNames.GetChildrenList();
    			
    			for(String propertyName : propertyNames){
    				Set<String> options = getOptions(ticket.Parameters(), propertyName, taskNames.GetChild(propertyName));
    				
    				if(options != null){
	    				for(String option : options){
	    					mResources.add(new Resource(Resource.Type.BARCODE_PROFILE, option, option, path, location));
	    				}
    				}
    			}
    		}
		}
		
		/**
		 * Collects options listed under "GVBraille" as BRAILLE_LANGUAGE rows.
		 */
		private void addGvBraille(AT_TTicket ticket, String path, Point location){
    		String taskName = ticket.TaskName();
    		
    		BG_TTree allTaskNames = mTaskDependenciesTree.GetChild("GVBraille");
    		BG_TTree taskNames = allTaskNames.GetChild(taskName);
    		
    		if(taskNames != null){
    			String[] propertyNames = taskNames.GetChildrenList();
    			
    			for(String propertyName : propertyNames){
    				Set<String> options = getOptions(ticket.Parameters(), propertyName, taskNames.GetChild(propertyName));
    				
    				if(options != null){
	    				for(String option : options){
	    					mResources.add(new Resource(Resource.Type.BRAILLE_LANGUAGE, option, option, path, location));
	    				}
    				}
    			}
    		}
		}
		
		/**
		 * Collects options listed under "GVDictionaries" as SPELLING_LANGUAGE rows.
		 */
		private void addGvDictionaries(AT_TTicket ticket, String path, Point location){
    		String taskName = ticket.TaskName();
    		
    		BG_TTree allTaskNames = mTaskDependenciesTree.GetChild("GVDictionaries");
    		BG_TTree taskNames = allTaskNames.GetChild(taskName);
    		
    		if(taskNames != null){
    			String[] propertyNames = taskNames.GetChildrenList();
    			
    			for(String propertyName : propertyNames){
    				Set<String> options = getOptions(ticket.Parameters(), propertyName, taskNames.GetChild(propertyName));
    				
    				if(options != null){
	    				for(String option : options){
	    					mResources.add(new Resource(Resource.Type.SPELLING_LANGUAGE, option, option, path, location));
	    				}
    				}
    			}
    		}
		}
		
		/**
		 * Collects options listed under "GVSetup" as ARTWORK_PROFILE rows.
		 */
		private void addGvSetup(AT_TTicket ticket, String path, Point location){
    		String taskName = ticket.TaskName();
    		
    		BG_TTree allTaskNames = mTaskDependenciesTree.GetChild("GVSetup");
    		BG_TTree taskNames = allTaskNames.GetChild(taskName);
    		
    		if(taskNames != null){
    			String[] propertyNames = taskNames.GetChildrenList();
    			
    			for(String propertyName : propertyNames){
    				Set<String> options = getOptions(ticket.Parameters(), propertyName, taskNames.GetChild(propertyName));
    				
    				if(options != null){
	    				for(String option : options){
	    					mResources.add(new Resource(Resource.Type.ARTWORK_PROFILE, option, option, path, location));
	    				}
    				}
    			}
    		}
		}
		
		/**
		 * Collects options listed under "GVText" as TEXT_PROFILE rows.
		 */
		private void addGvText(AT_TTicket ticket, String path, Point location){
    		String taskName = ticket.TaskName();
    		
    		BG_TTree allTaskNames = mTaskDependenciesTree.GetChild("GVText");
    		BG_TTree taskNames = allTaskNames.GetChild(taskName);
    		
    		if(taskNames != null){
    			String[] propertyNames = taskNames.GetChildrenList();
    			
    			for(String propertyName : propertyNames){
    				Set<String> options = getOptions(ticket.Parameters(), propertyName, taskNames.GetChild(propertyName));
    				
    				if(options != null){
	    				for(String option : options){
	    					mResources.add(new Resource(Resource.Type.TEXT_PROFILE, option, option, path, location));
	    				}
    				}
    			}
    		}
		}
		
		/**
		 * Collects options listed under "Marks" as SMART_MARK rows.
		 */
		private void addMarks(AT_TTicket ticket, String path, Point location){
    		String taskName = ticket.TaskName();
    		
    		BG_TTree allTaskNames = mTaskDependenciesTree.GetChild("Marks");
    		BG_TTree taskNames = allTaskNames.GetChild(taskName);
    		
    		if(taskNames != null){
    			String[] propertyNames = taskNames.GetChildrenList();
    			
    			for(String propertyName : propertyNames){
    				Set<String> options = getOptions(ticket.Parameters(), propertyName, taskNames.GetChild(propertyName));
    				
    				if(options != null){
	    				for(String option : options){
	    					mResources.add(new Resource(Resource.Type.SMART_MARK, option, option, path, location));
	    				}
    				}
    			}
    		}
		}
		
		/**
		 * Collects options listed under "PDFActionList" as PDF_ACTION_LIST rows.
		 */
		private void addPdfActionLists(AT_TTicket ticket, String path, Point location){
    		String taskName = ticket.TaskName();
    		
    		BG_TTree allTaskNames = mTaskDependenciesTree.GetChild("PDFActionList");
    		BG_TTree taskNames = allTaskNames.GetChild(taskName);
    		
    		if(taskNames != null){
    			String[] propertyNames = taskNames.GetChildrenList();
    			
    			for(String propertyName : propertyNames){
    				Set<String> options = getOptions(ticket.Parameters(), propertyName, taskNames.GetChild(propertyName));
    				
    				if(options != null){
	    				for(String option : options){
	    					mResources.add(new Resource(Resource.Type.PDF_ACTION_LIST, option, option, path, location));
	    				}
    				}
    			}
    		}
		}
		
		/**
		 * Reads a fixed parameter path instead of the configuration tree. A one-child tree naming
		 * "URL" makes getOptions collect the "URL" string of each table in the list stored under
		 * the parameter's key. Only the one hard-coded task name is handled; any other task name
		 * adds nothing.
		 */
		private void addPitStopActionLists(AT_TTicket ticket, String path, Point location){
    		String taskName = ticket.TaskName();
    		String propertyName = "@VPitStopTask.Actions";
    		
    		if("PITSTOPTASK".equals(taskName)){
    			BG_TTree actionListsTree = new BG_TTree();
    			actionListsTree.Add("URL", new BG_TTree());
    			
	        	Set<String> options = getOptions(ticket.Parameters(), propertyName, actionListsTree);
				
				if(options != null){
    				for(String option : options){
    					mResources.add(new Resource(Resource.Type.PITSTOP_ACTION_LIST, option, option, path, location));
    				}
				}
    		}
		}
		
		/**
		 * Collects options listed under "PitStopProfiles" as PITSTOP_PROFILE rows.
		 */
		private void addPitStopProfiles(AT_TTicket ticket, String path, Point location){
    		String taskName = ticket.TaskName();
    		
    		BG_TTree allTaskNames = mTaskDependenciesTree.GetChild("PitStopProfiles");
    		BG_TTree taskNames = allTaskNames.GetChild(taskName);
    		
    		if(taskNames != null){
    			String[] propertyNames = taskNames.GetChildrenList();
    			
    			for(String propertyName : propertyNames){
    				Set<String> options = getOptions(ticket.Parameters(), propertyName, taskNames.GetChild(propertyName));
    				
    				if(options != null){
	    				for(String option : options){
	    					mResources.add(new Resource(Resource.Type.PITSTOP_PROFILE, option, option, path, location));
	    				}
    				}
    			}
    		}
		}
		
		/**
		 * Collects options listed under "Prc" as PRINT_RULE_SET rows.
		 */
		private void addPrc(AT_TTicket ticket, String path, Point location){
    		String taskName = ticket.TaskName();
    		
    		BG_TTree allTaskNames = mTaskDependenciesTree.GetChild("Prc");
    		BG_TTree taskNames = allTaskNames.GetChild(taskName);
    		
    		if(taskNames != null){
    			String[] propertyNames = taskNames.GetChildrenList();
    			
    			for(String propertyName : propertyNames){
    				Set<String> options = getOptions(ticket.Parameters(), propertyName, taskNames.GetChild(propertyName));
    				
    				if(options != null){
	    				for(String option : options){
	    					mResources.add(new Resource(Resource.Type.PRINT_RULE_SET, option, option, path, location));
	    				}
    				}
    			}
    		}
		}
		
		/**
		 * Collects options listed under "TilingTemplates" as TILING_TEMPLATE rows.
		 */
		private void addTilingTemplates(AT_TTicket ticket, String path, Point location){
    		String taskName = ticket.TaskName();
    		
    		BG_TTree allTaskNames = mTaskDependenciesTree.GetChild("TilingTemplates");
    		BG_TTree taskNames = allTaskNames.GetChild(taskName);
    		
    		if(taskNames != null){
    			String[] propertyNames = taskNames.GetChildrenList();
    			
    			for(String propertyName : propertyNames){
    				Set<String> options = getOptions(ticket.Parameters(), propertyName, taskNames.GetChild(propertyName));
    				
    				if(options != null){
	    				for(String option : options){
	    					mResources.add(new Resource(Resource.Type.TILING_TEMPLATE, option, option, path, location));
	    				}
    				}
    			}
    		}
		}
		
		/**
		 * Collects options listed under "Scripts" as SCRIPT rows.
		 */
		private void addScripts(AT_TTicket ticket, String path, Point location){
    		String taskName = ticket.TaskName();
    		
    		BG_TTree allTaskNames = mTaskDependenciesTree.GetChild("Scripts");
    		BG_TTree taskNames = allTaskNames.GetChild(taskName);
    		
    		if(taskNames != null){
    			String[] propertyNames = taskNames.GetChildrenList();
    			
    			for(String propertyName : propertyNames){
    				Set<String> options = getOptions(ticket.Parameters(), propertyName, taskNames.GetChild(propertyName));
    				
    				if(options != null){
    					for(String option : options){
	    					mResources.add(new Resource(Resource.Type.SCRIPT, option, option, path, location));
	    				}
    				}
    			}
    		}
		}
	}
	
	/**
	 * One row of the list. It holds the kind of resource, the name shown and sorted on, the path
	 * and location of the node it came from, and the underlying value (for smart names the bare
	 * key). The search text is filled in later by updateSearchNames and is null until then.
	 */
	private static class Resource{
		/**
		 * Declaration order is section order. CategoryComparator compares these constants by
		 * ordinal, so moving a constant moves its section.
		 */
		enum Type{ 
			CAD_DXF_TUNE,
			CAD_STYLE,
			CAD_TUNE,
			
			PDF_ACTION_LIST,
			ART_PRO_ACTION_LIST,
			PITSTOP_PROFILE,
			PITSTOP_ACTION_LIST,
			
			DYNAMIC_MARK,
			SMART_MARK,
			// prc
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
		
		private Type mType;
		private String mName;
		private String mPath;
		private Point mLocation;
		private Object mResource;
		private String mSearchName;
		
		public Resource(Type resourceType, String resourceName, Object resource, String path, Point location){
			mType = resourceType;
			mName = resourceName;
			mResource = resource;
			mPath = path;
			mLocation = location;
		}
		
		public Type getType(){
			return mType;
		}
		
		public String getName(){
			return mName;
		}
		
		public String getPath(){
			return mPath;
		}
		
		public Point getLocation(){
			return mLocation;
		}
		
		public Object getResource(){
			return mResource;
		}
		
		public String getSearchName(){
			return mSearchName;
		}
		
		public void setSearchName(String name){
			mSearchName = name;
		}
		
		@Override
		public String toString() {
			return "[type=" + mType + ",name=" + mName + ",path=" + mPath + ",location=" + mLocation + "]";
		}
	}
	
	/**
	 * Orders rows by display name ignoring case, so "abc" and "ABC" compare equal.
	 */
	private static class NameComparator implements Comparator<Resource>{
		@Override
		public int compare(Resource r1, Resource r2) {
			String s1 = r1.getName();
			String s2 = r2.getName();
			
			return s1.compareToIgnoreCase(s2);
		}		
	}
	
	/**
	 * Orders rows by Type ordinal, that is by the enum's declaration order.
	 */
	private static class CategoryComparator implements Comparator<Resource>{
		@Override
		public int compare(Resource r1, Resource r2) {
			Resource.Type t1 = r1.getType();
			Resource.Type t2 = r2.getType();
			
			return t1.compareTo(t2);
		}		
	}
	
	/**
	 * Puts shallower paths first: "swft/3" (two segments) comes before "swft/7/3" (three). At
	 * equal depth the parent paths are compared in reverse string order, so a row under "swft/9"
	 * comes before one under "swft/7". Rows of the same workflow compare equal.
	 */
	private static class WorkflowLevelComparator implements Comparator<Resource>{
		@Override
		public int compare(Resource r1, Resource r2) {
			String path1 = r1.getPath();
			String path2 = r2.getPath();
			
			String[] properties1 = path1.split("/");
			String[] properties2 = path2.split("/");
			
			int levelDiff = Integer.compare(properties1.length, properties2.length);
			if(levelDiff != 0){
				return levelDiff;
			}
			
			int trailingSlash1 = path1.lastIndexOf('/');
			int trailingSlash2 = path2.lastIndexOf('/');
			
			String parentPath1 = path1.substring(0, trailingSlash1);
			String parentPath2 = path2.substring(0, trailingSlash2);
			
			return parentPath2.compareTo(parentPath1);
		}		
	}	
	
	/**
	 * Treats two nodes whose x positions differ by at most 50 as one column and orders them top to
	 * bottom; otherwise orders them left to right. Example: x values 100 and 140 differ by 40, so
	 * y decides; 100 and 200 differ by 100, so the lower x comes first.
	 */
	private static class LocationComparator implements Comparator<Resource>{
		@Override
		public int compare(Resource r1, Resource r2) {
			Point p1 = r1.getLocation();
			Point p2 = r2.getLocation();
			
			long diff = p1.x - p2.x;
			
			if((diff >= -50) && (diff <= 50)){
				return Integer.compare(p1.y, p2.y);
			} else{
				return Integer.compare(p1.x, p2.x);
			}
		}		
	}
	
	/**
	 * Gives each type's localised section title. Each type is translated once and cached in the
	 * EnumMap. A type with no case falls back to its constant name, with a message on standard
	 * error.
	 */
	private static class CategoryFormatter implements BG_IFormatter<Resource>{
		private Map<Resource.Type, String> mCategories;
		
		public CategoryFormatter(){
			mCategories = new EnumMap<>(Resource.Type.class);
		}
		
		@Override
		public String getString(Resource resource) {
			Resource.Type type = resource.getType(); 
			return mCategories.computeIfAbsent(type, CategoryFormatter::getCategoryForType);
		}
		
		private static String getCategoryForType(Resource.Type type){
			switch(type){
				case CAD_DXF_TUNE: return Loc.translate("tgf.resources.caddxftunes");
				case CAD_STYLE: return Loc.translate("tgf.resources.cadstyles");
				case CAD_TUNE: return Loc.translate("tgf.resources.cadtunes");
				case PDF_ACTION_LIST: return Loc.translate("tgf.resources.pdfactionlists");				
				case ART_PRO_ACTION_LIST: return Loc.translate("tgf.resources.artproactionlists");
				case PITSTOP_PROFILE: return Loc.translate("tgf.resources.pitstopprofiles");
				case PITSTOP_ACTION_LIST: return Loc.translate("tgf.resources.pitstopactionlists");				
				case DYNAMIC_MARK: return Loc.translate("tgf.resources.dynamicmarks");
				case SMART_MARK: return Loc.translate("tgf.resources.smartmarks");
				case PRINT_RULE_SET: return Loc.translate("tgf.resources.printrulesets");
				case TILING_TEMPLATE: return Loc.translate("tgf.resources.tilingtemplates");
				case SCRIPT: return Loc.translate("tgf.resources.scripts");
				case DFS_CUTTING_FLOW: return Loc.translate("tgf.resources.cuttingflows");
				case BARCODE_PROFILE: return Loc.translate("tgf.resources.comparebarcodeprofiles");				
				case BRAILLE_LANGUAGE: return Loc.translate("tgf.resources.braillelanguages");
				case SPELLING_LANGUAGE: return Loc.translate("tgf.resources.spellinglanguages");
				case ARTWORK_PROFILE: return Loc.translate("tgf.resources.compareartworkprofiles");
				case TEXT_PROFILE: return Loc.translate("tgf.resources.comparetextprofiles");
				case FILE: return Loc.translate("tgf.resources.files");
				case SMART_NAME: return Loc.translate("tgf.resources.smartnames");
				case NOTIFICATION_TEMPLATE: return Loc.translate("tgf.resources.notificationtemplates");				
				case TICKET: return Loc.translate("tgf.resources.tickets");
				default:
					System.err.println("no localization for the resource type: " + type);
					return type.toString();
			}
		}
	}
	
	// formatter	
	private static class NameFormatter implements BG_IFormatter<Resource>{
		/**
		 * Model used to find the localised label of a smart-name row. It is fixed at construction,
		 * so a new model needs a new formatter, which refresh gets by replacing the renderer.
		 */
		private SN_TModel mSnModel;
		
		public NameFormatter(SN_TModel model){
			mSnModel = model;
		}
		
		/**
		 * Smart-name rows prefer the model's localised label, prefixed with "<<CDATA/>>". A key
		 * the model lacks is wrapped in "<<" and "/>>" only when fully resolved, and is otherwise
		 * shown raw, as the plain "wfp." rows are. Every other row shows its name.
		 */
		@Override
		public String getString(Resource resource) {
			Resource.Type type = resource.getType();
			if(Resource.Type.SMART_NAME.equals(type)){
				String key = (String)resource.getResource();
								
				SmartName smartName = mSnModel.RetrieveSmartName(key);
				
				if(smartName != null){
					key = "<<CDATA/>>" + smartName.getLoc();
				} else{
					if(T_TName.IsFullyResolved(key)){
						key = "<<" + key + "/>>";
					}
				}
				
				return key;
			} else{
				return resource.getName();
			}
		}		
	}
	
	// list model
	private static class ResourceListModel extends AbstractListModel<Resource>{
		/**
		 * Rows in insertion order. Every change fires the matching interval event so the list view
		 * stays in step.
		 */
		private List<Resource> mResources = new ArrayList<>();
		
		public ResourceListModel(){
		}		
		
		/**
		 * Replaces all rows: one removal event for the old range, then one addition event for the
		 * new rows. An empty old list fires no removal.
		 */
		public void setResources(List<Resource> resources){
			int oldSize = mResources.size();
			if(oldSize > 0){
				mResources.clear();
				fireIntervalRemoved(this, 0, oldSize - 1);
			}			
			
			addResources(resources);
		}
		
		/**
		 * Appends rows and fires a single interval event. Empty input returns early, since the
		 * computed range would end before it starts. Example: 5 existing rows plus 3 new ones fire
		 * rows 5 to 7.
		 */
		public void addResources(List<Resource> resources){
			if(resources.isEmpty()){
				return;
			}
			
			int startIndex = mResources.size();
			mResources.addAll(resources);
			int lastIndex = startIndex + resources.size() - 1;
			
			fireIntervalAdded(this, startIndex, lastIndex);
		}
		
		public void removeResources(String pathPrefix){
			// Walks backward so that removing row i does not shift the rows still to be visited,
			// firing one event per removed row. Matching is by the path itself or a path below it.
			for(int i = mResources.size() - 1; i >= 0; i--){
				Resource resource = mResources.get(i);
				String resourcePath = resource.getPath();
				
				// The added slash keeps siblings apart: prefix "swft/7" removes "swft/7" and
				// "swft/7/3" but keeps "swft/70".
				if(resourcePath.equals(pathPrefix) || resourcePath.startsWith(pathPrefix + "/")){
					mResources.remove(i);
					
					fireIntervalRemoved(this, i, i);
				}
			}
		}
		
		@Override
		public int getSize() {
			return mResources.size();
		}

		@Override
		public Resource getElementAt(int index) {
			return mResources.get(index);
		}
	}
	
	/**
	 * Answers the three scope keys set up in the panel constructor: the name, the localised
	 * category title and the formatted search name. Any other key gives null.
	 */
	private static class ResourceDictionary implements BG_IDictionary<Resource>{
		private BG_IFormatter<Resource> mCategoryFormatter;
		
		public ResourceDictionary(){
			mCategoryFormatter = new CategoryFormatter();
		}
		
		@Override
		public Object get(Resource resource, String key) {
			if("name".equals(key)){
				return resource.getName();
			} else if("category".equals(key)){
				return mCategoryFormatter.getString(resource);
			} else if("searchName".equals(key)){
				return resource.getSearchName();
			} else{
				return null;
			}
		}		
	}
	
	/**
	 * Adapts a predicate to the list's filter interface; a row is kept when the shared evaluator
	 * says it matches.
	 */
	private static class ResourceFilter implements BG_IFilter<Resource>{
		private BG_TPredicateEvaluator<Resource> mEvaluator;
		private BG_IPredicate mPredicate;
		
		public ResourceFilter(BG_TPredicateEvaluator<Resource> evaluator, BG_IPredicate predicate){
			mEvaluator = evaluator;
			mPredicate = predicate;
		}
		
		@Override
		public boolean include(Resource resource) {
			return mEvaluator.evaluate(resource, mPredicate);
		}		
	}
	
	/**
	 * Only smart names, tickets and files have their own icon; every other type gets the generic
	 * one. The prototype icon is an empty icon with the generic icon's size.
	 */
	private static class IconProvider implements BG_IIconProvider<Resource>{		
		private Icon mGenericIcon;
		private Icon mEmptyIcon;
		private Map<Resource.Type, Icon> mIcons;
		
		public IconProvider(){
			mGenericIcon = BG_TImageIcon.LoadImageFor("resource_generic");
			mEmptyIcon = BG_TImageIcon.GetEmptyIcon(mGenericIcon.getIconHeight(), mGenericIcon.getIconWidth());
			
			mIcons = new EnumMap<>(Resource.Type.class);
			
			mIcons.put(Resource.Type.SMART_NAME, BG_TImageIcon.LoadImageFor("resource_smartname"));
			mIcons.put(Resource.Type.TICKET, BG_TImageIcon.LoadImageFor("resource_ticket"));
			mIcons.put(Resource.Type.FILE, BG_TImageIcon.LoadImageFor("resource_file"));
		}
		
		@Override
		public Icon getIcon(Resource resource) {
			Resource.Type type = resource.getType();
			Icon icon = mIcons.get(type);
			
			if(icon != null){
				return icon;
			}
			
			return mGenericIcon;
		}

		@Override
		public Icon getPrototypeIcon() {
			return mEmptyIcon;
		}		
	}
	
	/**
	 * Renders rows through NameFormatter and IconProvider with the given smart-name model and
	 * shows broken templates in red. Each call sets a compound border with padding of 4, 3, 4 and
	 * 0 outside the default border.
	 */
	private static class ResourceRenderer extends SN_TFormattedListCellRenderer<Resource>{
		private Border mBorder = new CompoundBorder(
				new EmptyBorder(4, 3, 4, 0), 
				BG_TDefaultListCellRenderer.DEFAULT_BORDER);
		
		public ResourceRenderer(SN_TModel model){
			super(model, new NameFormatter(model), new IconProvider());
			
			setBrokenTemplateForeground(Color.RED);
		}

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			
			setBorder(mBorder);
			
			return this;
		}		
	}
	
	/**
	 * Rebuilt on every show. It shows nothing unless the default editor allows editing the current
	 * model and the selected row is a smart name; in that case it holds a single edit action.
	 */
	private class ComponentPopupMenu extends BG_TPopupMenu{
		public ComponentPopupMenu(){
			super();
			setAutoSelect(true);
			setRequiresSelections(true);
		}
		
		@Override
		public void show(Component invoker, int x, int y) {
			removeAll();			
			
			if(!SN_TDlg.getDefaultEditor().isEditable(mSnModel)) return;
			
			Resource theResource = mResources.getSelectedValue();
			if(theResource == null) return;
			
			Resource.Type type = theResource.getType();
			
			if(Resource.Type.SMART_NAME.equals(type)){
				String key = (String)theResource.getResource();
				add(new EditSmartNameAction(key));
			}
			
			// Nothing was added, so the menu is not shown at all rather than shown empty.
			if(getComponentCount() == 0) return;
			
			super.show(invoker, x, y);
		}		
	}
	
	/**
	 * Edits one smart name in the default editor, with the panel's window as owner. The action is
	 * enabled only if the editor says that name can be edited in the model current when the menu
	 * is built.
	 */
	private class EditSmartNameAction extends AbstractAction{
		private String mSmartName;
		
		public EditSmartNameAction(String smartName){
			super();			
			putValue(Action.NAME, Loc.translate("templates.action.editsmartname"));
			
			mSmartName = smartName;
			
			setEnabled(SN_TDlg.getDefaultEditor().isSmartNameEditable(mSmartName, mSnModel));
		}

		@Override
		public void actionPerformed(ActionEvent evt){
			Window owner = SwingUtilities.getWindowAncestor(TGFS_TSWFTResourcesPanel.this);
			SN_TDlg.getDefaultEditor().editSmartName(owner, mSmartName, mSnModel, null);
		}		
	}
	
	/**
	 * List grouped into sections by category, each header showing the category title and its row
	 * count. Rows use a comparator that nests the category, name, workflow level and location
	 * comparators in that order.
	 */
	private static class ResourceList extends BG_TSeparatedList<Resource>{
		public ResourceList(SN_TModel model){
			super();
			
			putClientProperty("paintInactiveSelectionBackground", Boolean.TRUE);
			
			// Initial renderer over the model passed in; refresh later installs one built on the
			// real model.
			setCellRenderer(new ResourceRenderer(model));
			
			setAutoResizeVerticalColumn(true);
			
			BG_TDetailedSectionHeaderListCellRenderer headerRenderer = 
					new BG_TDetailedSectionHeaderListCellRenderer(new CategoryFormatter(), new CategoryInfoFormatter());
			headerRenderer.setDividerInsets(3, 3);
			headerRenderer.setDividerAsHeader(false);
			
			setSectionHeaderRenderer(headerRenderer);
			
			setSectionComparator(new CategoryComparator());
			setComparator(
					new BG_TCompoundComparator(
							new BG_TCompoundComparator(
									new BG_TCompoundComparator(
											new CategoryComparator(), 
											new NameComparator()),
									new WorkflowLevelComparator()),
							new LocationComparator()));
		}
		
		/**
		 * Header detail text, for example "(12)" for a section holding twelve rows.
		 */
		private class CategoryInfoFormatter implements BG_IFormatter<Resource>{
			@Override
			public String getString(Resource resource) {
				int categorySize = ResourceList.this.getSectionElementCount(resource);
				return "(" + categorySize + ")";
			}		
		}
	}
	
	
	/**
	 * Walks nested parameter structures and collects every smart name that their strings depend on
	 * into one set. The set grows across calls until clear is called, and objects of types it does
	 * not handle are ignored.
	 */
	private static class SmartNameCrawler{
		private Set<String> mSmartNames;
		
		public SmartNameCrawler(){
			mSmartNames = new HashSet<>();
		}
		
		/**
		 * Entry point that dispatches on runtime type, and ignores null. Any exception is printed
		 * and swallowed, so names found before it stay in the set.
		 */
		public void processObject(Object object){
			if(object == null){
				return;
			}		
			
			try{
				if(object instanceof Vector){
					process((Vector<?>)object);
				} else if(object instanceof Hashtable){
					process((Hashtable<?, ?>)object);
				} else if(object instanceof BG_TList){
					process((BG_TList<?>)object);
				} else if(object instanceof String){
					process((String)object);
				} else if(object instanceof AT_TPublicParameterGroup){
					process((AT_TPublicParameterGroup)object);
				} else if(object instanceof AT_TPublicParameter){
					process((AT_TPublicParameter)object);
				} else if(object instanceof AT_TRestrictedValue){
					process((AT_TRestrictedValue)object);
				} else if(object instanceof Element){
					process((Element)object);
				} else if(object instanceof BG_IPredicate){
					process((BG_IPredicate)object);
				}
			} catch(Exception e){
				e.printStackTrace();
			}
		}
		
		public void clear(){
			mSmartNames.clear();
		}
		
		/**
		 * Returns the set itself, so callers finish iterating it before calling clear, which
		 * empties that same set.
		 */
		public Set<String> get(){
			return mSmartNames;
		}
		
		/**
		 * Only the values of a table are crawled, not its keys.
		 */
		private void process(Hashtable<?, ?> table){
			process(table.elements());
		}
		
		private void process(Vector<?> vector){
			process(vector.elements());
		}
		
		private void process(Enumeration<?> items){
			while(items.hasMoreElements()){
				Object item = items.nextElement();
				
				processObject(item);
			}
		}
		
		private void process(BG_TList<?> list){
			process(list.elements());
		}
		
		private void process(AT_TPublicParameterGroup group){
			process(group.getChildren());
		}
		
		private void process(AT_TPublicParameter parameter){
			process(parameter.getRestrictedValues());
		}
		
		private void process(AT_TRestrictedValue restrictedValue){
			process(restrictedValue.getValues());
		}
		
		/**
		 * Crawls the element's own text and then each child element recursively; attributes are
		 * not read.
		 */
		private void process(Element element){
			process(element.getText());
			
			List<Element> children = element.getChildren();
			for(Element child : children){
				process(child);
			}
		}
		
		/**
		 * Descends through compound, comparison and exists predicates. Only string rules reach the
		 * text stage; other predicate and rule kinds are skipped.
		 */
		private void process(BG_IPredicate predicate){
			if(predicate instanceof BG_TCompoundPredicate){
				BG_TCompoundPredicate compoundPredicate = (BG_TCompoundPredicate)predicate;
				
				BG_IPredicate[] predicates = compoundPredicate.getPredicates();
				for(BG_IPredicate nestedPredicate : predicates){
					process(nestedPredicate);
				}
				
			} else if(predicate instanceof BG_TComparisonPredicate){
				BG_TComparisonPredicate comparisonPredicate = (BG_TComparisonPredicate)predicate;
				
				process(comparisonPredicate.getRule());				
			} else if(predicate instanceof BG_TExistsPredicate){
				BG_TExistsPredicate existsPredicate = (BG_TExistsPredicate)predicate;
				
				process(existsPredicate.getPredicate());	
			}
		}
		
		private void process(BG_IRule rule){
			if(rule instanceof BG_TStringRule){
				BG_TStringRule simpleRule = (BG_TStringRule)rule;
				
				process(simpleRule.getString());
			}
		}
		
		private void process(String smartName){
			addSmartName(smartName);
		}
		
		/**
		 * Asks T_TName for the names the string depends on and adds them. A null result adds
		 * nothing, and the set drops repeats.
		 */
		private void addSmartName(String smartName){
			Vector<String> dependencies = T_TName.GetDependencies(smartName);	    	
			if(dependencies != null){
				mSmartNames.addAll(dependencies);
			}	    			
		}
	}
}
