/*
 * Builds a static registry that maps workflow construct type keys to WFE_TApplication descriptors.
 * The static initializer first registers three localization databases, then fills the full map and
 * copies it into a user map. It then removes start, auto-pause and any construct whose
 * BG_TPerm.FlexInfo check returns false from that copy. Any exception during this is printed and
 * swallowed, which can leave both maps partly filled. getApplication always reads the full map,
 * while getApplications(boolean) returns either map as a new array.
 */
package com.dorviza.wf.ui;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.dorviza.wf.editor2.model.WFE_TAutoPause;
import com.dorviza.wf.editor2.model.WFE_TDataCollector;
import com.dorviza.wf.editor2.model.WFE_TEndCancel;
import com.dorviza.wf.editor2.model.WFE_TEndError;
import com.dorviza.wf.editor2.model.WFE_TEndOK;
import com.dorviza.wf.editor2.model.WFE_TEndWarning;
import com.dorviza.wf.editor2.model.WFE_TFork;
import com.dorviza.wf.editor2.model.WFE_TJoin;
import com.dorviza.wf.editor2.model.WFE_TStart;
import com.dorviza.wf.editor2.model.WFE_TTokenMarker;
import com.dorviza.wf.ui.plugin.model.WFE_TBSDataSplitter;
import com.dorviza.wf.ui.plugin.model.WFE_TBSMarkedTokenSelector;
import com.dorviza.wf.ui.plugin.model.WFE_TBSRoute;
import com.dorviza.wf.ui.plugin.model.WFE_TBSSelectFile;
import com.dorviza.wf.ui.plugin.model.WFE_TBSSelectJob;
import com.dorviza.wf.ui.plugin.model.WFE_TBSSelectProduct;
import com.dorviza.wf.ui.plugin.model.WFE_TSetPriority;
import com.dorviza.wf.ui.plugin.model.WFE_TSmartBSTask;
import com.dorviza.wf.ui.plugin.model.WFE_TSort;
import com.dorviza.wf.ui.plugin.model.WFE_TTokenUpdater;

import java.util.Collection;
import java.util.Hashtable;

public class WFE_TApplicationHandler
{
	/**
	 * Type keys are the map keys of both registries. TYPE_DATA_SPLITTER and TYPE_ROUTE are also
	 * written as the action class attribute when those nodes save themselves, so changing a value
	 * changes both lookup and saved XML.
	 */
	public static final String TYPE_START = "start-state";
	public static final String TYPE_END_OK = "end-state";
	public static final String TYPE_END_ERROR = "errorcontinue";
	public static final String TYPE_END_CANCEL = "errorstop";
	public static final String TYPE_AUTO_PAUSE = "pause";
	public static final String TYPE_FORK = "fork";
	public static final String TYPE_JOIN = "join";
	public static final String TYPE_DATA_COLLECTOR = "wfconstruct-datacollector";
	public static final String TYPE_DATA_SPLITTER = "wfconstruct-datasplitter";
	public static final String TYPE_TOKEN_MARKER = "wfconstruct-tokenmarker";
	public static final String TYPE_MARKED_TOKEN_SELECTOR = "wfconstruct-markedtokenselector";
	public final static String TYPE_ROUTE = "bsroute";
	public static final String TYPE_SMART_TASK = "smartbstask";
	public static final String TYPE_END_WARNING = "warning";

	public static final String TYPE_SET_PRIORITY = "bssetprio";
	public static final String TYPE_SORT = "bssort";
	public static final String TYPE_TOKEN_UPDATER="tkupd";
	public static final String TYPE_SELECT_FILE = "m2f";
	public static final String TYPE_SELECT_JOB="m2j";
	public static final String TYPE_SELECT_PRODUCT="m2p";
	/**
	 * Category shared by every registered construct except the smart task, which is registered
	 * under "administer".
	 */
	public static final String CATEGORY = "wfconstructs";



	/**
	 * Full registry keyed by type. It is filled once in the static initializer and this class
	 * never modifies it afterwards; Hashtable methods are synchronized.
	 */
	private static Hashtable<String, WFE_TApplication> sApplications = new Hashtable<String, WFE_TApplication>();
	/**
	 * User-facing subset built as a copy of sApplications with entries removed. It holds the same
	 * descriptor objects as the full map, not copies of them.
	 */
	private static Hashtable<String, WFE_TApplication> sUserApplications = new Hashtable<String, WFE_TApplication>();
	
	static
	{
		try
		{
			// The localization databases are added inside the same try block as every registration
			// below, so a failure here also skips all descriptors.
			Loc.addDatabase("wfeditor");
			Loc.addDatabase("tgf");
			Loc.addDatabase("wfui");
			
			// Each descriptor takes the type key (also the map key), a second name string, a
			// localization key, a category and the model class name. The class name is taken from
			// the class literal, so it stays in step with renames.
			sApplications.put(TYPE_START, new WFE_TApplication(TYPE_START, 
				"wf_construct_start",
				"wfedit.st.name",
				CATEGORY,
				WFE_TStart.class.getName()));
			
			sApplications.put(TYPE_END_OK, new WFE_TApplication(TYPE_END_OK,
				"wf_construct_end_ok",
				"wfedit.eo.name",
				CATEGORY,
				WFE_TEndOK.class.getName()));
			
			sApplications.put(TYPE_END_ERROR, new WFE_TApplication(TYPE_END_ERROR,
				"wf_construct_end_error",
				"wfedit.ee.name",
				CATEGORY,
				WFE_TEndError.class.getName()));
			
			sApplications.put(TYPE_END_CANCEL, new WFE_TApplication(TYPE_END_CANCEL,
				"wf_construct_cancel",
				"wfedit.ec.name",
				CATEGORY,
				WFE_TEndCancel.class.getName()));
			
			sApplications.put(TYPE_AUTO_PAUSE, new WFE_TApplication(TYPE_AUTO_PAUSE,
				"wf_construct_hold",
				"wfedit.ap.name",
				CATEGORY,
				WFE_TAutoPause.class.getName()));
			
			sApplications.put(TYPE_FORK, new WFE_TApplication(TYPE_FORK, 
				"wf_construct_fork",
				"wfedit.fo.name",
				CATEGORY,
				WFE_TFork.class.getName()));
			
			sApplications.put(TYPE_JOIN, new WFE_TApplication(TYPE_JOIN,
				"wf_construct_join",
				"wfedit.jo.name",
				CATEGORY,
				WFE_TJoin.class.getName()));
			
			sApplications.put(TYPE_DATA_COLLECTOR, new WFE_TApplication(TYPE_DATA_COLLECTOR,
				"wf_construct_collect",
				"wfedit.dc.name",
				CATEGORY,
				WFE_TDataCollector.class.getName()));
			
			sApplications.put(TYPE_DATA_SPLITTER, new WFE_TApplication(TYPE_DATA_SPLITTER,
					"wf_construct_split",
					"wfedit.ds.name",
					CATEGORY,
					WFE_TBSDataSplitter.class.getName()));
			
			sApplications.put(TYPE_TOKEN_MARKER, new WFE_TApplication(TYPE_TOKEN_MARKER,
					"wf_construct_mark",
					"wfedit.tm.name",
					CATEGORY,
					WFE_TTokenMarker.class.getName()));
			
			sApplications.put(TYPE_MARKED_TOKEN_SELECTOR, new WFE_TApplication(TYPE_MARKED_TOKEN_SELECTOR,
					"wf_construct_select",
					"wfedit.mts.name",
					CATEGORY,
					WFE_TBSMarkedTokenSelector.class.getName()));
			
			sApplications.put(TYPE_ROUTE, new WFE_TApplication(TYPE_ROUTE,
					"wf_construct_route",
					"bswfedit.ro.name",
					CATEGORY,
					WFE_TBSRoute.class.getName()));
			
			// Only entry registered under the "administer" category instead of CATEGORY.
			sApplications.put(TYPE_SMART_TASK, new WFE_TApplication(TYPE_SMART_TASK, 
					"wf_construct_smart",
					"bswfedit.st.name",
					"administer",
					WFE_TSmartBSTask.class.getName()));
			
			sApplications.put(TYPE_END_WARNING, new WFE_TApplication(TYPE_END_WARNING, 
				"wf_construct_warning",
				"wfedit.ew.name",
				CATEGORY,
				WFE_TEndWarning.class.getName()));
				
				sApplications.put(TYPE_SET_PRIORITY, new WFE_TApplication(TYPE_SET_PRIORITY, 
					"wf_construct_set_priority",
					"wfui.setprio.name",
					CATEGORY,
					WFE_TSetPriority.class.getName()));
				
				sApplications.put(TYPE_SORT, new WFE_TApplication(TYPE_SORT,
					"wf_construct_sort",
					"wfui.sort.name",
					CATEGORY,
					WFE_TSort.class.getName()));
				
				
				sApplications.put(TYPE_TOKEN_UPDATER, new WFE_TApplication(TYPE_TOKEN_UPDATER, 
					"wf_construct_tkupd",
					"wfui.tkupd.name",
					CATEGORY,
					WFE_TTokenUpdater.class.getName()));
				
				sApplications.put(TYPE_SELECT_FILE, new WFE_TApplication(TYPE_SELECT_FILE, 
						"wf_construct_select_referenced_file",
						"wfui.m2f.name",
						CATEGORY, 
						WFE_TBSSelectFile.class.getName()));
				
			  sApplications.put(TYPE_SELECT_JOB, new WFE_TApplication(TYPE_SELECT_JOB, 
			    	"wf_construct_select_job",
			    	"wfui.selectjob.name",
			    	CATEGORY, 
			    	WFE_TBSSelectJob.class.getName()));
			  sApplications.put(TYPE_SELECT_PRODUCT, new WFE_TApplication(TYPE_SELECT_PRODUCT,
                "wf_construct_select_product",
                "wfui.selectproduct.name",
                CATEGORY,
                WFE_TBSSelectProduct.class.getName()));
			
			// The copy is made after all registrations, so the user map starts with exactly the
			// same entries as the full map and is then narrowed by removals.
			sUserApplications.putAll(sApplications);
			
			sUserApplications.remove(TYPE_START);   // removing start from the user available functions
			// Auto-pause is dropped only from the user list; getApplication and
			// getApplications(true) still return it.
			sUserApplications.remove(TYPE_AUTO_PAUSE);
			
			// removing not-enabled applications
			if (!BG_TPerm.FlexInfo("flswftrouter")) {
				// Removal affects only the user list, so the route construct still resolves
				// through getApplication even when this check fails.
				sUserApplications.remove(TYPE_ROUTE);
			}
			
			 // Each check removes one construct: product selection under "bsproducts" and job
			 // selection under "fljobenabled". When FlexInfo returns true the entry stays.
			 if (!BG_TPerm.FlexInfo("bsproducts")) {
			    sUserApplications.remove(TYPE_SELECT_PRODUCT);
			  }
			  
			  if (!BG_TPerm.FlexInfo("fljobenabled")) {
			      sUserApplications.remove(TYPE_SELECT_JOB);
			  }
			  
		}
		catch (Throwable t)
		{
			// Any Throwable is printed and swallowed, so class loading still succeeds but the maps
			// keep only what was done before the failure. For example, if a FlexInfo check throws,
			// the user map already lacks start and auto-pause but still holds the later gated
			// entries.
			t.printStackTrace();
		}
	}

	/**
	 * All state is static, so instances carry nothing of their own.
	 */
	public WFE_TApplicationHandler()
	{
	}

	/**
	 * Returns the descriptor for a type from the full registry, or null when the type is not
	 * registered. Hashtable.containsKey throws NullPointerException for a null key, so type must
	 * not be null.
	 */
	public static WFE_TApplication getApplication(String type)
	{
		WFE_TApplication app = null;
		if (sApplications.containsKey(type))
			app = sApplications.get(type);
		return app;
	}
	
	/**
	 * Defaults to the full registry, including start and auto-pause.
	 */
	public static WFE_TApplication[] getApplications()
	{
		return getApplications(true);
	}
	
	/**
	 * True returns every registered construct, false the user subset. A new array is built on each
	 * call, in Hashtable iteration order rather than registration order, so callers needing a
	 * stable order must sort it themselves.
	 */
	public static WFE_TApplication[] getApplications(boolean isDMV)
	{
	  if (isDMV)
	  {
	    Collection all = sApplications.values();
	    // The raw Collection makes toArray return Object[] statically, hence the cast. Passing a
	    // typed array makes the runtime type WFE_TApplication[], so the cast succeeds.
	    return (WFE_TApplication[])all.toArray(new WFE_TApplication[all.size()]);
	  }
	  else
	  {
	    Collection user = sUserApplications.values();
	    return (WFE_TApplication[])user.toArray(new WFE_TApplication[user.size()]);
	  }
	}
	
	
}
