package com.ralletor.bg.core.server.ui.pilot2.jobs.filters;

import com.ralletor.bg.core.server.elm.job.J_TJobWrapper;
import com.ralletor.bg.core.server.elm.ms.MS_IIF;
import com.ralletor.bg.core.server.elm.ms.MS_TProxy;
import com.ralletor.bg.core.server.elm.ms.MS_TWrapper;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.ui.DateSelector.DS_IIF;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TFilterModel;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Filter model on the milestones of a job
 */
public class PL_TMSFilterModel extends FE_TFilterModel
{

	/**
	 * Keys of the Hashtable exchanged through GetFilter and SetFilter.
	 */
	protected final static String sName	   = "MSName",
								  sDue	   = "Due",
								  sOwner   = "Owner",
								  sStates  = "States",
								  sDueDescr= "DueDesc";

    String iMSName	 = null;

    /**
     * Due date selection, as given by the date selector
     */
    Hashtable iDue	 = null;

    /**
     * One Boolean per milestone state, telling whether the user
     * wants this kind of status
     */
    Vector iStates	 = null;

    /**
     * Cached license answer; null means not yet asked.
     */
    Boolean iMSLic	 = null;

	/**
	 * PL_TMSFilterModel constructor
	 * @param name java.lang.String
	 */
	public PL_TMSFilterModel(String name)
	{
		super(name);
		}

	public boolean CheckLicense()
	{
		// The license is checked on the first call only; later calls reuse the cached answer.
		if (iMSLic==null)
			iMSLic = BG_TPerm.FlexInfo("flmilestone")? Boolean.TRUE : Boolean.FALSE;

		return iMSLic.booleanValue();
	}

	/**
	 * Refresh the selection data for the filter model when the filter
	 * definition itself is not enough to select the state.
	 */
	public void RefreshSelectionData(Object all)
	{
		//nothing
		}

	/**
	 * Get the selection data for the filter model when the filter
	 * definition itself is not enough to select the state.
	 * @return java.lang.Object
	 */
	public Object GetSelectionData()
	{
		return null;
	}

	/**
	 * Get the filter as needed by the database request
	 * @return java.lang.Object
	 */
	public Object GetDBFilter()
	{
		//without a milestone name there is no filter
		if (iMSName==null || iMSName.trim().length()<=0)
			return null;

		DB_TFilterSet ret = new DB_TFilterSet();
		DB_TFilter table;
		boolean and = false;

		// Each filter after the first is followed by AddAnd, which joins it with what came before.
		if (iDue!=null) {
			//grab the date related to the description
			table = DS_IIF.GetDateForDescription("Milestones", MS_IIF.sCols[6], iDue);
			table.SetTableName("Milestones");
			ret.Add(table); and=true;
			}

		if (iStates!=null) {
			Vector states = new Vector(5);
			// Only the first three entries are read, so a non-null iStates holds at least three
			// Booleans, indexed by state value.
			for (short i=0; i<3; i++) {
				if (((Boolean)iStates.elementAt(i)).booleanValue())
					states.add(new Short(i));
				}
			//empty
			if (!states.isEmpty()) {
				table = new DB_TFilter(MS_IIF.sCols[10], " in ", states.toArray());
				ret.Add(table);
				table.SetTableName("Milestones");
				if (and) ret.AddAnd();
				and=true;
				}
			}

		//the milestone name
		table = new DB_TFilter(MS_IIF.sCols[1], " = ", iMSName); table.SetTableName("Milestones"); ret.Add(table);
		if (and) ret.AddAnd();

		return ret;
		}

	public Object GetFilter()
	{
		Hashtable ret = new Hashtable();

		if (iMSName!=null)
			ret.put(sName, iMSName);

		if (iDue!=null)
			ret.put(sDue, iDue);

		if (iStates!=null)
			ret.put(sStates, iStates);

		//empty?
		if (ret.isEmpty())
			return null;

		return ret;
		}

	public void SetFilter(Object filter)
	{
		// Anything other than a Hashtable clears all three criteria and returns without firing a
		// change.
		if (filter==null || !(filter instanceof Hashtable)) {
			iStates		= null;
			iDue		= null;
			iMSName		= null;
			return;
			}

		Hashtable f = (Hashtable)filter;

		if (f.containsKey(sName))
			SetMSName((String)f.get(sName));
		else
			iMSName	= null;

		if (f.containsKey(sDue))
			SetDue((Hashtable)f.get(sDue));
        else
			iDue = null;

		// Stored as given, so an all-false Vector is kept here.
		if (f.containsKey(sStates))
			iStates	= (Vector)f.get(sStates);
        else
			iStates = null;

		// Fired even when every key was missing and all criteria were cleared.
		fireFilterChange();
	}

	/**
	 * Checks that every milestone of the job matches the filter
	 */
	public boolean IsValueFiltered(Object o)
	{
		if (!(o instanceof J_TJobWrapper))
			return false;

		J_TJobWrapper job = (J_TJobWrapper)o;
		MS_TWrapper[] all = null;
		MS_TProxy mp = null;
		try
		{
			mp = new MS_TProxy(Finder.getHost());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// A failed connection or query leaves all null, so the job is accepted below.
		if (mp!=null) {
			DB_TFilterSet filter = new DB_TFilterSet();
			//only the milestones that reference the job
			filter.Add(new DB_TFilter(MS_IIF.sCols[2], " = ", job.getJID()));
			try
			{
				all = mp.QueryAll(filter, null);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			}
		// The connection is closed whether or not the query succeeded.
		if (mp!=null)
			mp.CancelConnection();

		MS_TWrapper ms			  = null;

		//empty, that means no milestone, that means ok
		if (all==null)
			return true;

		String name = null;
		short state;

		//every milestone has to fulfill the condition for each of the parameters
		for (int i=0; i<all.length; i++) {
			ms = all[i];

			//name must match exactly
			if (iMSName!=null && !(ms.getName().equals(iMSName)))
				return false;

			//due must match with the specs
			if (iDue!=null && !DS_IIF.DateComplies(ms.getDueDate(), iDue))
				return false;

			//state of the milestone has to be part of the list of states
			if (iStates!=null) {
				boolean one = false;
				state = ms.getState();
				//loop on selected states
				for (short x=0; x<3; x++) {
					//one selected state matches the state of the milestone
					if (x==state && ((Boolean)iStates.elementAt(x)).booleanValue()) {
						one = true;
						break;
					}
				}

				//all states have been tested
				if (!one)
					return false;
				}
			}

		//tout va bien
		return true;
	}

	//on empty string, no filter
	protected void SetMSName(String name)
	{
		// Only "" and a single space count as empty; GetDBFilter trims before testing.
		if ("".equals(name) || " ".equals(name))
			name = null;

		iMSName = name;
	}

	protected void SetDue(Hashtable due)
	{
		//no selection
		if (due==null || !due.containsKey("Val")) {
			iDue = null;
			return;
			}

		//index at 0 means no filter
		short val = ((Short)due.get("Val")).shortValue();
		if (val==0)
			iDue = null;
		else
			iDue = due;
	}

	protected void SetStates(boolean[] compiStates)
	{
		//no state selected means no filter
		boolean yes = false;
		// One Boolean per entry of compiStates, in the same order.
		iStates = new Vector(3);
		for (int i=0; i<compiStates.length; i++) {
			iStates.add(compiStates[i]? Boolean.TRUE : Boolean.FALSE);
			if (compiStates[i])
				yes = true;
			}

		if (!yes)
			iStates = null;
	}
}
