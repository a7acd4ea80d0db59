/*
 * Abstract container that keeps filter models by name and moves filter values in and out of them
 * as a Hashtable from filter name to value. SetFilters and GetFilters copy values to and from the
 * registered models. GetDBFilterSet joins each model's database filter into one AND-combined set,
 * and RefreshSelectionData hands each model its selection data. StoreFilters and RetrieveFilters
 * keep the Hashtable on the job server under a fixed prefix and the subclass's key. Any filters
 * still held by the config server are moved to the job server when they are first retrieved.
 */
package com.ralletor.bg.core.server.ui.filter.filtereditor;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.ELM_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public abstract class FE_TModel {

	/**
	 * Fixed category under which the job server files the data, paired with getCFSKey.
	 */
	private static final String sPrefix = "FILTERS";
	
	static {
		try {
			Loc.addDatabase("filter");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public abstract String getCFSKey(); //key under which the filters are stored

	public Hashtable getStartFiltersSet(){ //if no filters in csp
		//redefine to set start filters
		return new Hashtable(0);
	}
	
	public String getLocDefault() {
		//redefine in subclass
		return null;
	}

	public Hashtable getDefaultFilter() {
		//redefine to set default filter
		return null;
	}

	public String getLocCustom() {
		//can be redefined if other name wanted
		return Loc.translate("filter.custom");
	}

	public abstract int getNumberOfTabs();

	public abstract String getFilterClass(int i);

	public abstract String getFilterName(int i);

	public String getFilterLocalization(int i) {
		return null;
	}

	public String getItemLocalization(int i) {
		return null;
	}

	public abstract FE_TFilterModel getFilterModel(int i);

	/**
	 * Maps each name to its FE_TFilterModel; adding a model whose name is already present replaces
	 * the earlier one.
	 */
	Hashtable iFilters = new Hashtable();

	public void AddFilterModel(FE_TFilterModel aFilter) {
		// A model that fails CheckLicense is left out, so it gets no values from SetFilters and
		// adds nothing to GetFilters or GetDBFilterSet.
		if (aFilter.CheckLicense()) {
			FE_TDialog.Debug("FV_TViewerModel - AddFilterModel : " + aFilter.GetName());
			iFilters.put(aFilter.GetName(), aFilter);
		}
	}

	public void RemoveFilterModel(String aName) {
		if(iFilters.containsKey(aName))
			iFilters.remove(aName);
	}

	public FE_TFilterModel GetFilterModel(String aName)
		throws FE_EMissingModel {
		if (iFilters.containsKey(aName))
			return ((FE_TFilterModel) iFilters.get(aName));
		else {
			throw new FE_EMissingModel(
				Loc.translate("filter.error.couldnotfindmodelforfilter", aName),
				aName);
		}
	}

	/**
	 * Each registered model gets its own entry from aHashtable, or null when the table is null or
	 * has no entry for its name. Names in aHashtable that have no model are ignored.
	 */
	public void SetFilters(Hashtable aHashtable)
		throws FE_EWrongDataType, FE_EMissingModel {
		FE_TDialog.Debug("FV_TViewerModel - SetFilters : " + aHashtable);
		Enumeration k = iFilters.keys();

		while (k.hasMoreElements()) {
			String n = (String) k.nextElement();
			FE_TFilterModel fm = GetFilterModel(n);
			Object o = null;

			if (aHashtable != null) {
				if (aHashtable.containsKey(n)) {
					o = aHashtable.get(n);
				}
			}
			fm.SetFilter(o); //dus als null binnenkomt, wordt er sowieso een null gezet ook
		}
	}

	/**
	 * Models whose filter is null are left out, and if none remains the result is null rather than
	 * an empty table. For example, models a→x and b→null give {a=x}.
	 */
	public Hashtable GetFilters() throws FE_EMissingModel {
		Hashtable ht = new Hashtable();
		Enumeration k = iFilters.keys();

		while (k.hasMoreElements()) {
			String n = (String) k.nextElement();
			Object o = GetFilterModel(n).GetFilter();

			if (o != null)
				ht.put(n, o);
		}
		if (ht.isEmpty())
			return null;
		else
			return ht;
	}

	/**
	 * Collects the non-null database filters first, then adds each one to a single set. An object
	 * of any other type aborts the method with an Exception.
	 */
	public DB_TFilterSet GetDBFilterSet() throws Exception {
		Vector v = new Vector();
		DB_TFilterSet fs = new DB_TFilterSet();

		Enumeration e = iFilters.elements();
		while (e.hasMoreElements()) {
			Object o = ((FE_TFilterModel) e.nextElement()).GetDBFilter();
			if (o != null) {
				v.addElement(o);
			}
		}

		for (int i = 0; i < v.size(); i++) {
			Object o = v.elementAt(i);

			if (o instanceof DB_TFilterSet)
				fs.Add((DB_TFilterSet) o);
			else if (o instanceof DB_TFilter)
				fs.Add((DB_TFilter) o);
			else
				throw new Exception(
					"Not a DB_TFilter or DB_TFilterSet returned from the filter model");

			// AddAnd follows every element except the first, so for f1, f2, f3 the calls are Add
			// f1, Add f2, AddAnd, Add f3, AddAnd.
			if (i != 0)
				fs.AddAnd();
		}

		// Null instead of an empty set when nothing was added.
		if (fs.Size() > 0)
			return fs;
		else
			return null;
	}

	/**
	 * As in SetFilters, each model gets its own entry or null.
	 */
	public void RefreshSelectionData(Hashtable aHashtable)
		throws FE_EWrongDataType, FE_EMissingModel {
		Enumeration k = iFilters.keys();

		while (k.hasMoreElements()) {
			String n = (String) k.nextElement();
			FE_TFilterModel fm = GetFilterModel(n);

			if (aHashtable != null) {
				if (aHashtable.containsKey(n))
					fm.RefreshSelectionData(aHashtable.get(n));
				else
					fm.RefreshSelectionData(null);
			} else {
				fm.RefreshSelectionData(null);
			}
		}
	}

	//serialization

	public void StoreFilters(Hashtable filters)
		throws Exception {
			
			// Without a job server nothing is stored and only an error line is printed; no
			// exception is thrown in that case.
			J_TProxy lJob = Finder.getJobServer();
		
			if (lJob == null) {
				System.out.println("ERROR while storing filters: the proxy could not be made");
			} else {
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				// The table is serialized to bytes with the human-readable stream before it is
				// handed to the job server.
				new BG_THumanReadableOutputStream(bo).WriteObject(filters);
				byte[] data = bo.toByteArray();
				((ELM_TProxy) (Object) lJob).StoreMiscSetting(sPrefix, getCFSKey(), data);
			}
	}

	public Hashtable RetrieveFilters() throws Exception
	{
		Hashtable filters = null;
		J_TProxy lJob = Finder.getJobServer();
			
		if (lJob == null) {
			System.out.println("ERROR while retrieving filters: the proxy could not be made");
			// An empty table is returned rather than null, and the config-server migration below
			// is skipped.
			return new Hashtable(0);
		} else {
			// A null result means nothing is stored under this key yet, which triggers the
			// config-server lookup below.
			byte[] data = ((ELM_TProxy) (Object) lJob).RetrieveMiscSetting(sPrefix, getCFSKey());
			if ( data != null ) {
				ByteArrayInputStream bi = new ByteArrayInputStream(data);
				filters = (Hashtable) new BG_THumanReadableInputStream(bi).ReadObject();
			}
		}
		try {
			// filters still in the config server are moved to the job server
			if ( filters == null ) {
				// Filters found in the config server are written to the job server and then
				// deleted from the config server, so later calls find them on the job server.
				CFS_TProxy lConfig = Finder.getConfigServer();
				filters = (Hashtable) (lConfig.Get(getCFSKey()));
				if (filters != null ) {
					StoreFilters(filters);
					lConfig.Delete(getCFSKey());
				}
			}
		} catch (Throwable T) {
			// Only these two config-server subclass names lead to storing and returning the
			// subclass's start filters. Any other failure is swallowed, and filters is returned as
			// it stands.
			if (T instanceof BG_EException) {
				String subClassName = ((BG_EException) T).GetSubClassName();
				if ("CFS_EValueNotSet".equals(subClassName)
					|| "CFS_EIllegalPath".equals(subClassName)) {
					//start filters
					filters = getStartFiltersSet();
					StoreFilters(filters);
				}
			}
		}
		return filters;
	}
}
