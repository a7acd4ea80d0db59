/*
 * Holds a job date filter as a Hashtable keyed by sDateType and sDescr and applies it in two ways.
 * IsValueFiltered tests one job element in memory. GetDBFilter turns the same settings into a
 * database filter set on a single jobs column. SetDateType and SetDateIndication edit the shared
 * table, and SetDateType always clears the date description, so the type must be set before the
 * description. SetFilter replaces the whole table and notifies listeners, while the selection-data
 * methods keep no state.
 */
package com.ralletor.bg.core.server.ui.pilot2.jobs.filters;

import com.ralletor.bg.core.server.elm.job.J_IIF;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.ui.DateSelector.DS_IIF;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_EWrongDataType;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TFilterModel;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;

import java.util.Date;
import java.util.Hashtable;

public class PL_TDAFilterModel extends FE_TFilterModel
{
	public PL_TDAFilterModel(String pName)
	{
		super(pName);
	}

	/**
	 * Selection data is ignored here, and GetSelectionData correspondingly always returns null.
	 */
	public void RefreshSelectionData(Object pSelectionData) 
	throws FE_EWrongDataType
	{
	}
	
	public Object GetSelectionData()
	{
		return null;
	}

	/**
	 * sDateType and sDescr are the keys of the filter table; the remaining constants are the
	 * allowed values stored under sDateType.
	 */
	public static final String sDateType = "DT";
	public static final String sDescr = "DESCR";
	public static final String sDoesntMatter = "DM";
	public static final String sExpired = "E";
	public static final String sDue = "D";
	public static final String sCreated = "C";
	public static final String sActed = "A";
	public static final String sNActed = "NA";

	private Hashtable iFilter = new Hashtable();
	// possible contents:
	// sDateType maps to:
	//	- "DM"				no filter on this
	//	- "E"				expiry date
	//	- "D"				due date
	//	- "C"				creation date
	//	- "A"				acted on
	//	- "NA"				not yet acted on
	// sDescr maps to:
	//	- a hashtable that describes a date

	public boolean IsValueFiltered(Object pValue)
	{
		PL_TJobElement lJob = (PL_TJobElement)pValue;
		// A null table, as left by SetFilter(null), yields true for every job.
		if (iFilter == null)
		{
			return true;
		}
		// else

		Date lTarget;
		Object lDateType = iFilter.get(sDateType);
		if (lDateType != null)
		{
			if (sDoesntMatter.equals(lDateType))
			{
				return true;
			}
			else
			{
				// The date type picks which job date is tested: C uses the creation date, A and NA
				// use the actor date, and E, D or any other value uses the due date.
				if (sCreated.equals(lDateType))
				{
					lTarget = lJob.GetWrapper().getCreationDate();
				}
				else if (sActed.equals(lDateType) |
						 sNActed.equals(lDateType))
				{
					lTarget = lJob.GetWrapper().getActorDate();
				}
				else
				{
					lTarget = lJob.GetWrapper().getDueDate();
				}
				if (iFilter.containsKey(sDescr))
				{
					// For NA the compliance result is inverted: when DateComplies gives true, true
					// != true yields false. For every other type the result is DateComplies
					// itself.
					return sNActed.equals(lDateType) != DS_IIF.DateComplies(lTarget,
											   ((Hashtable)iFilter.get(sDescr)));
				}
			}
		}
		// Returns true when no date type is set, or when a type is set but no description is.
		return true;
	}

	public Object GetFilter()
	{
		// A null table and an empty table both come back as null; only a table with entries is
		// returned.
		if ((iFilter == null) || (! iFilter.isEmpty()))
		{
			return iFilter;
		}
		// else
		return null;
	}

	public Object GetDBFilter()
	{
		if (iFilter != null)
		{
			Object lDateType = iFilter.get(sDateType);
			if (lDateType == null)
			{
				return null;
			}
			if (sDoesntMatter.equals(lDateType))
			{
				return null;
			}
			// Indexes into J_IIF.sJobCols: C gives 5, A gives 12, NA gives 12 with negation, and
			// anything else gives 6. For example, NA with a description yields one negated filter
			// on sJobCols[12].
			int lColumn;
			boolean lNegate = false;

			if (sCreated.equals(lDateType))
			{
				lColumn = 5;
			}
			else
			{
				if (sActed.equals(lDateType))
				{
					lColumn = 12;
				}
				else if (sNActed.equals(lDateType))
				{
					lColumn = 12;
					lNegate = true;
				}
				else
				{
					lColumn = 6;
				}
			}
			// Null is returned when there is no description or when GetDateForDescription cannot
			// build a filter from it, just as for a missing or DM date type.
			Hashtable lDescr = (Hashtable)iFilter.get(sDescr);
			if (lDescr != null)
			{
				DB_TFilter lFilter = 
					DS_IIF.GetDateForDescription("Jobs",
												 J_IIF.sJobCols[lColumn],
												 lDescr);
				if (lFilter == null)
				{
					return null;
				}
				// else
				if (lNegate)
				{
					lFilter.SetNegation(true);
				}

				DB_TFilterSet lFilters = new DB_TFilterSet();
				lFilters.Add(lFilter);

				return lFilters;
			}
		}
		return null;
	}


	public void SetDateType(String pType)
	{
		if (pType == null)
		{
			if (iFilter != null)
			{
				if (iFilter.containsKey(sDateType))
				{
					iFilter.remove(sDateType);
				}
			}
		}
		else
		{
			if (iFilter == null)
			{
				iFilter = new Hashtable();
			}
			iFilter.put(sDateType, pType);
		}
		SetDateIndication(null);
	}

	public void SetDateIndication(Hashtable pDate)
	{
		if (pDate == null)
		{
			if ((iFilter != null) && iFilter.containsKey(sDescr))
			{
				iFilter.remove(sDescr);
			}
		}
		else
		{
			iFilter.put(sDescr, pDate);
		}
	}


	public void SetFilter(Object pFilter)
	throws FE_EWrongDataType
	{
		// A null argument is accepted and clears the filter; listeners are told of the change in
		// both cases.
		if ((pFilter == null) || (pFilter instanceof Hashtable))
		{
			iFilter = (Hashtable)pFilter;
			fireFilterChange();
			return;
		}
		// else
		throw new FE_EWrongDataType("I need a hashtable", "JobInfo");
	}
}
