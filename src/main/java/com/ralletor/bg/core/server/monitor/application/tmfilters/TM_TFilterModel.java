/*
 * Supplies the Monitor's filter editor with seven tab filters. The constructor builds one filter
 * model per tab, binds each to a column name taken from TM_TProxy, and registers it through
 * AddFilterModel. The index-based methods then map tab indexes 0 to 6 to a panel class name, the
 * matching model instance, a translated title and an optional localization database, so all four
 * switches must stay in the same order. It also hands out a storage key, two translated labels,
 * and a set of named start filters whose contents depend on a Boolean read from the config server.
 */
package com.ralletor.bg.core.server.monitor.application.tmfilters;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TFilterModel;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TModel;
import com.ralletor.bg.core.server.ui.filter.filters.FV_TDAModel;
import com.ralletor.bg.core.server.ui.filter.filters.FV_TDeviceModel;
import com.ralletor.bg.core.server.ui.filter.filters.FV_TOPModel;
import com.ralletor.bg.core.server.ui.filter.filters.FV_TSTModel;
import com.ralletor.bg.core.server.ui.filter.filters.FV_TTAModel;

import java.util.Hashtable;
import java.util.Vector;

public class TM_TFilterModel
	extends FE_TModel
{
/**
 * Constant path returned by getCFSKey; it is the same for every instance.
 */
private final static String sCFSKey = "Resources/Monitor/Filters";
private static final String sDefault;
private static final String sCustom;

FV_TOPModel		iOPModel;
FV_TDAModel		iDAModel;
FV_TTAModel		iTAModel;
FV_TSTModel		iSTModel;
TM_THostModel	iHostModel;
TM_THFModel		iHFModel;
FV_TDeviceModel	iDeviceModel;

String			iLoc;

/**
 * Runs once when the class loads. The "tmfilters" database is added first so the two keys below
 * can be looked up, and the translated labels stay fixed for the life of the class.
 */
static
{
	Loc.addDatabase("tmfilters");
	sDefault = Loc.translate("tmfilters.nofilter");
	sCustom = Loc.translate("tmfilters.custom");
}
	
public TM_TFilterModel()
{
	// Delegates with a null iLoc.
	this(null);
}

public TM_TFilterModel(final String iLoc)
{
	this.iLoc = iLoc;
	// Each model is bound to one column name, fetched by numeric index. Registration order below
	// matches indexes 0 to 6 in getFilterModel, getFilterClass and getFilterName, so a new tab
	// must be added at the same position in every one of them.
	iOPModel = new FV_TOPModel(TM_TProxy.ColumnName((short) 6));
	iDAModel = new FV_TDAModel(TM_TProxy.ColumnName((short) 10));
	iTAModel = new FV_TTAModel(TM_TProxy.ColumnName((short) 3));
	iSTModel = new FV_TSTModel(TM_TProxy.ColumnName((short) 15));
	iHostModel = new TM_THostModel(TM_TProxy.ColumnName((short) 16));
	iHFModel = new TM_THFModel(TM_TProxy.ColumnName((short) 22));
	iDeviceModel = new FV_TDeviceModel(TM_TProxy.ColumnName((short) 31));
	
	AddFilterModel(iOPModel);
	AddFilterModel(iDAModel);
	AddFilterModel(iTAModel);
	AddFilterModel(iSTModel);
	AddFilterModel(iHostModel);
	AddFilterModel(iHFModel);
	AddFilterModel(iDeviceModel);

}

public String getCFSKey()
{
	return ( sCFSKey );
}

public String getLocDefault()
{
	return ( sDefault );
}

public Hashtable getDefaultFilter()
{
    // Returns null, so no default filter is supplied.
    return(null);
}

/* returns the set of filters to apply to Monitor at start */
public Hashtable getStartFiltersSet()
{   
    // Any failure in the lookup is printed and the flag stays false: a missing key causes a
    // NullPointerException on unboxing, and a non-Boolean value causes a ClassCastException. A
    // false flag means the two task-name filters below are added.
    boolean PremierInstalled = false;
	try {
	    PremierInstalled = ((Boolean)Finder.getConfigServer().Get(
	            "/FlexRipPilotInstalled")).booleanValue();
	}
	catch (Throwable e) {
	    e.printStackTrace();
	}
    
    // The result maps a filter name to a Hashtable from a column key ("TaskName" or "ExitStatus")
    // to a Vector of accepted values. With the flag false it holds five entries (Normalize,
    // CheckPoint, Canceled, Warnings, Errors); with the flag true it holds the last three.
    Hashtable set = new Hashtable(5);
    Hashtable filter;
    
    if (!PremierInstalled) {
	    filter = new Hashtable(1);
	    Vector taskNames = new Vector(4);
	    taskNames.add("batchbrix.epfin");
	    taskNames.add("batchbrix.psin");
	    taskNames.add("batchbrix.js2grs");
	    taskNames.add("batchbrix.pdflayerimport");
	    filter.put("TaskName", taskNames);
	    set.put("Normalize",filter);
	    
	    filter = new Hashtable(1);
	    taskNames = new Vector(3);
	    taskNames.add("checkpoint");
	    filter.put("TaskName", taskNames);
	    set.put("CheckPoint",filter);
	}

    // Exit status values are stored as Short objects, not Integer. "Errors" is the only entry that
    // accepts two values, 3 and 2.
    filter = new Hashtable(1);
    Vector ExitStatus = new Vector(1);
    ExitStatus.add(new Short((short) 5));
    filter.put("ExitStatus", ExitStatus);
	set.put("Canceled", filter);	

    filter = new Hashtable(1);
    ExitStatus = new Vector(1);
    ExitStatus.add(new Short((short) 1));
    filter.put("ExitStatus", ExitStatus);
	set.put("Warnings", filter);	
	
    filter = new Hashtable(1);
    ExitStatus = new Vector(2);
    ExitStatus.add(new Short((short) 3));
    ExitStatus.add(new Short((short) 2));
    filter.put("ExitStatus", ExitStatus);
	set.put("Errors", filter);	

    return (set);
}    

public String getLocCustom()
{
	return sCustom;
}

public int getNumberOfTabs()
{
	// Must equal the number of cases (0 to 6) handled by the index switches below.
	return 7;		// number of tabs !!!
}

/**
 * Returns panel class names as strings; any index outside 0 to 6 yields null. Only tabs 4 and 5
 * come from this package.
 */
public String getFilterClass(int iIndex)
{
	switch (iIndex)
	{
	case 0:
		return "com.ralletor.bg.core.server.ui.filter.filters.FV_TOP";

	case 1:
		return "com.ralletor.bg.core.server.ui.filter.filters.FV_TDA";

	case 2:
		return "com.ralletor.bg.core.server.ui.filter.filters.FV_TTA";

	case 3:
		return "com.ralletor.bg.core.server.ui.filter.filters.FV_TST";
		
	case 4:
		return "com.ralletor.bg.core.server.monitor.application.tmfilters.TM_THost";
		
	case 5:
		return "com.ralletor.bg.core.server.monitor.application.tmfilters.TM_THF";
		
	case 6:
        return "com.ralletor.bg.core.server.ui.filter.filters.FV_TDevicePanel";
        
	}
	
	return null;
}

public FE_TFilterModel getFilterModel(int iIndex)
{
	switch (iIndex)
	{
	case 0:
		return iOPModel;

	case 1:
		return iDAModel;

	case 2:
		return iTAModel;

	case 3:
		return iSTModel;
		
	case 4:
		return iHostModel;
		
	case 5:
		return iHFModel;
		
	case 6:
        return iDeviceModel;
        
	}
	
	return null;
}


/**
 * Titles are translated on every call, unlike sDefault and sCustom, which are fixed in the static
 * block.
 */
public String getFilterName(int iIndex)
{
	switch (iIndex)
	{
	case 0:
		return Loc.translate("monitor.filtertab.user");

	case 1:
		return Loc.translate("monitor.filtertab.started");

	case 2:
		return Loc.translate("monitor.filtertab.task");

	case 3:
		return Loc.translate("monitor.filtertab.state");
		
	case 4:
		return Loc.translate("monitor.filtertab.host");

	case 5:
		return Loc.translate("monitor.filtertab.hotfolder");
		
	case 6:
        return Loc.translate("monitor.filtertab.device");
        
	}
	
	return null;
}

/**
 * Only the host and hotfolder tabs (4 and 5) name the "tmfilters" database; every other index gets
 * null.
 */
public String getFilterLocalization(int iIndex)
{
	switch(iIndex)
	{
	case 4:
		return "tmfilters";
		
	case 5:
		return "tmfilters";
	}
	
	return null;
}

}
