package com.ralletor.bg.core.server.todo.todolist;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TList;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.todo.todoserver.TD_IIF;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_EWrongDataType;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TFilterModel;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TModel;
import com.ralletor.bg.core.server.ui.filter.filters.FV_TDAModel;
import com.ralletor.bg.core.server.ui.filter.filters.FV_TOPModel;
import com.ralletor.bg.core.server.ui.filter.filters.FV_TSTModel;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;
import com.ralletor.bg.core.server.ui.pilot2.jobs.PL_TJobElement;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The model of the filters which can be applied to a todolist
 * 
 */
public class TD_TFilterModel extends FE_TModel
{

	/** Key used in CFS where user-defined filters are stored */
	private static final String sCFSKey = "Resources/Todolist/Filters";

	/** Localization string for the default filter */
	protected static final String sDefault;

	/** This is the default filter */
	private Hashtable<String, Object> iDefaultFilter = null;

	/** The Operator filter model */
	private OPModel iOPModel = new OPModel(TD_IIF.sCols[TD_IIF.sColReceiver]);

	/** The Date filter model */
	private DAModel iDAModel = new DAModel(TD_IIF.sCols[TD_IIF.sColDueDate]);

	/** The State filter model */
	private STModel iSTModel = new STModel(TD_IIF.sCols[TD_IIF.sColState]);

	/** The Type filter model */
	private TypeModel iTypeModel = new TypeModel(TD_IIF.sCols[TD_IIF.sColType]);

	/** If true a custom filter was set to the model */
	private boolean iCustomFilter;

	/** The current search string */
	private String iSearchString;

	/** If not null, only todos for this specific job will be shown */
	private PL_TJobElement iJob;

	// LOCALIZATION STRINGS
	private static final String sAny;
	static
	{
		Loc.addDatabase("todolist");
		sDefault = Loc.translate("todolist.nofilter");
		sAny = Loc.translate("todo.caption.anyuser");
	}

	/**
	 * Constructor as protected
	 */
	protected TD_TFilterModel()
	{
		// The order matters: tab numbers 0 to 3 in getFilterModel, getFilterClass and
		// getFilterName assume operator, date, state, type.
		super();
		// Add the filter models to this filter set model
		AddFilterModel(iOPModel);
		AddFilterModel(iDAModel);
		AddFilterModel(iSTModel);
		AddFilterModel(iTypeModel);

		// By default, there is no custom filter.
		iCustomFilter = false;

	}

	/**
	 * Add a new filter model to the current filterModel
	 * 
	 * @param model the model to add.
	 */
	public void addFilter(FE_TFilterModel model)
	{
		AddFilterModel(model);
		// Marking the model as custom changes getLocDefault, and changes getDefaultFilter only if
		// the default has not been built yet.
		iCustomFilter = true;
	}

	/**
	 * Set the new search string to be displayed in the todo table <br>
	 * This string can be <code>null</code> or <code>""</code>
	 * 
	 * @param search the new search string
	 */
	public void setSearchString(String search)
	{
		iSearchString = search;
	}

	/**
	 * If set, only the todos for this job will be shown
	 * 
	 * @param job the concerning job
	 */
	public void setJob(PL_TJobElement job)
	{
		iJob = job;
	}

	/**
	 * @return the key used to store the Filter instance in the CFS.server
	 */
	public String getCFSKey()
	{
		return sCFSKey;
	}

	/**
	 * @see FE_TModel#getLocDefault()
	 */
	public String getLocDefault()
	{
		if (iCustomFilter)
		{
			return "All Actions";
		}
		else
		{
			return sDefault;
		}
	}

	/**
	 * @see FE_TModel#getDefaultFilter()
	 */
	public Hashtable<String, Object> getDefaultFilter()
	{
		// Built once and cached. Calling addFilter after the first call does not turn an already
		// built default into an empty one.
		if (iDefaultFilter == null)
		{
			iDefaultFilter = new Hashtable<String, Object>();

			// With a custom filter, the default stays an empty table, which means no restriction.
			if (!iCustomFilter)
			{
				// Build the default filter
				iDefaultFilter = new Hashtable<String, Object>();

				// First the user part
				Vector users = new Vector();
				// The current user and the any-user entry are both stored in toString2 form, the
				// form OPModel.GetFilter produces. They are keyed by the operator column, which is
				// also the name OPModel is created with.
				users.addElement(UserInfo.Who().toString2());
				users.addElement(TD_IIF.sAnyUser.toString2());
				iDefaultFilter.put(TD_IIF.sCols[TD_IIF.sColReceiver], users);

				// Second the state part: waiting and busy
				Vector stateValues = new Vector();
				// State 0 is waiting and 1 is busy, as STModel.GetLocState maps them.
				stateValues.addElement(new Short((short) 0));
				stateValues.addElement(new Short((short) 1));
				iDefaultFilter.put(TD_IIF.sCols[TD_IIF.sColState], stateValues);

			} // ! custom filter
		} // ! Default filter == null

		// finally return the default filter
		return iDefaultFilter;
	}

	/**
	 * Get the starting filters. These filters are filled in in the combobox.
	 * 
	 * @return The Hashtable with the startfilters
	 */
	public Hashtable<String, Object> getStartFiltersSet()
	{
		// Create ourself a hashtable to store our own filters
		// This table will store all our own filters.
		Hashtable filters = new Hashtable(4);

		// First of all add the all-actions FilterSet
		// Put in a fixed filter set to the tableModel
		Hashtable allFilter = new Hashtable(0);

		// And add this filterset to our own filterhashtable
		filters.put("All Actions", allFilter);

		// Define the filter of the Messages filterset
		Hashtable messagesFilter = new Hashtable(2);
		// Create a value vector to assign to this filter
		Vector states = new Vector(2);
		states.add(new Short((short) 0));
		states.add(new Short((short) 1));
		// Fill in the filter
		messagesFilter.put("State", states);

		// Idem for Type
		Vector messageTypes = new Vector(1);
		messageTypes.add("UserAction");
		messagesFilter.put("Type", messageTypes);

		// Add this filterset to our own filterhastable
		filters.put("Messages", messagesFilter);

		// Check if milestones are enabled
		if (BG_TPerm.FlexInfo("fljobenabled"))
		{
			// Define the filter of the Milestone Actions filterset
			Hashtable milestoneFilter = new Hashtable(1);
			// Idem for Type
			Vector milestoneTypes = new Vector(1);
			milestoneTypes.add("MilestoneAction");
			milestoneFilter.put("Type", milestoneTypes);
			// Add this filterset to our own filterhastable
			filters.put("Milestone Actions", milestoneFilter);
		}

		// Define the filter of the Checkpoint Actions filterset
		Hashtable checkpointFilter = new Hashtable(1);
		// Idem for Type
		Vector checkpointTypes = new Vector(1);
		checkpointTypes.add("CheckPoint");
		checkpointFilter.put("Type", checkpointTypes);
		// Add this filterset to our own filterhastable
		filters.put("Checkpoint Actions", checkpointFilter);

		return filters;
	}

	/**
	 * @see com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TModel#GetDBFilterSet()
	 */
	@Override
	public DB_TFilterSet GetDBFilterSet() throws Exception
	{
		// call d superclass
		DB_TFilterSet dbFilterSet = super.GetDBFilterSet();

		// if there is a current job, only show the todos connected to it
		if (iJob != null)
		{
			// if there is no db filterset created
			if (dbFilterSet == null)
			{
				dbFilterSet = new DB_TFilterSet();
			}

			// add the id of the job
			dbFilterSet.Add(new DB_TFilter(TD_IIF.sCols[TD_IIF.sColJobID], " = ", iJob.GetUniqueID()));

			// LOGIC AND
			if (dbFilterSet.Size() > 1)
			{
				dbFilterSet.AddAnd();
			}
		}

		// if there is a current search string, add a filter for this
		if (iSearchString != null && iSearchString.length() > 0)
		{
			// if there is no db filterset created
			if (dbFilterSet == null)
			{
				dbFilterSet = new DB_TFilterSet();
			}

			// Characters such as % and _ in the search text are not escaped, so they act as LIKE
			// wildcards on the subject.
			String s = "%" + iSearchString + "%";

			// add a database filterset for this
			DB_TFilterSet searchSet = new DB_TFilterSet();

			// add the column subject
			searchSet.Add(new DB_TFilter(TD_IIF.sCols[TD_IIF.sColSubject], " like ", s)); // search on subject
			// but also search in the string converted from HEX => search on bedcodes in comments
			searchSet.Add(new DB_TFilter(TD_IIF.sCols[TD_IIF.sColFiles], " like ", "%" + BG_TURL.ToHex(iSearchString) + "%")); // search
																												// on
																												// text

			searchSet.AddOr();
			dbFilterSet.Add(searchSet);

			// LOGIC AND
			if (dbFilterSet.Size() > 1)
			{
				dbFilterSet.AddAnd();
			}
		}

		// return the created filter
		return dbFilterSet;
	}

	/**
	 * @see com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TModel#getNumberOfTabs()
	 */
	public int getNumberOfTabs()
	{
		// This must equal the number of cases handled in the tab switches below; other tab numbers
		// yield null.
		return 4;
	}

	/**
	 * @see com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TModel#getFilterClass(int)
	 */
	public String getFilterClass(int tabNumber)
	{
		switch (tabNumber)
		{
		case 0:
			return "com.ralletor.bg.core.server.ui.filter.filters.FV_TOP";
		case 1:
			return "com.ralletor.bg.core.server.ui.filter.filters.FV_TDA";
		case 2:
			return "com.ralletor.bg.core.server.ui.filter.filters.FV_TST";
		// The type tab reuses the state view because TypeModel extends FV_TSTModel.
		case 3:
			return "com.ralletor.bg.core.server.ui.filter.filters.FV_TST";
		default:
			return null;
		}
	}

	/**
	 * @see com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TModel#getFilterLocalization(int)
	 */
	public String getFilterLocalization(int tabNumber)
	{
		switch (tabNumber)
		{
		case 0:
			return "todolist";
		case 1:
			return "todolist";
		case 2:
			return "todolist";
		case 3:
			return "todolist";
		default:
			return null;
		}
	}

	/**
	 * @see com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TModel#getItemLocalization(int)
	 */
	public String getItemLocalization(int tabNumber)
	{
		switch (tabNumber)
		{
		case 0:
			return null;
		case 1:
			return null;
		case 2:
			return Loc.translate("todo.state");
		case 3:
			return Loc.translate("todo.type");
		default:
			return null;
		}
	}

	/**
	 * @see com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TModel#getFilterModel(int)
	 */
	public FE_TFilterModel getFilterModel(int tabNumber)
	{
		switch (tabNumber)
		{
		case 0:
			return iOPModel;
		case 1:
			return iDAModel;
		case 2:
			return iSTModel;
		case 3:
			return iTypeModel;
		default:
			return null;
		}
	}

	/**
	 * @see com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TModel#getFilterName(int)
	 */
	public String getFilterName(int tabNumber)
	{
		switch (tabNumber)
		{
		case 0:
			return Loc.translate("todo.filtertab.operator");
		case 1:
			return Loc.translate("todo.filtertab.date");
		case 2:
			return Loc.translate("todo.filtertab.state");
		case 3:
			return Loc.translate("todo.filtertab.type");
		default:
			return null;
		}
	}

	/**
	 * The Operator filter model
	 * 
	 */
	class OPModel extends FV_TOPModel
	{

		/**
		 * Constructor
		 * 
		 * @param name: the name of this filter
		 */
		public OPModel(String name)
		{
			super(name);
		}

		/**
		 * Replace the localized any-user entry by the <code>AnyUser</code> value
		 * 
		 * @return the filter
		 */
		@Override
		public Object GetFilter()
		{
			Vector v = (Vector) super.GetFilter();

			if (v != null)
			{
				// Vector.remove drops only the first occurrence, and the replacement is appended,
				// so the any-user entry moves to the end.
				if (v.contains(sAny))
				{
					v.remove(sAny);
					v.addElement(TD_IIF.sAnyUser.toString2());
				}
			}

			return v;
		}

		/**
		 * Replace the <code>AnyUser</code> value by the localized any-user entry when it is in the list
		 * 
		 * @see com.ralletor.bg.core.server.ui.filter.filters.FV_TOPModel#SetFilter(java.lang.Object)
		 */
		@Override
		public void SetFilter(Object filter) throws FE_EWrongDataType
		{

			if (filter != null)
			{
				if (filter instanceof Vector)
				{
					// The caller's vector is changed in place, and that same object is passed on
					// to the superclass.
					Vector v = (Vector) filter; // we know the type of this object...
					if (v.contains(TD_IIF.sAnyUser.toString2()))
					{
						v.remove(TD_IIF.sAnyUser.toString2());
						v.addElement(sAny);
					}
				}
				else
				{
					// Any non-null value other than a Vector is rejected. Null is passed on
					// unchanged.
					throw new FE_EWrongDataType("filters.error.wrongdatatype", GetName());
				}
			}

			super.SetFilter(filter);

		}

		/**
		 * @see com.ralletor.bg.core.server.ui.filter.filters.FV_TOPModel#GetDBFilter()
		 */
		@Override
		public Object GetDBFilter()
		{

			DB_TFilter result = null;

			if (iUsers != null)
			{
				// if the vector is empty
				if (iUsers.isEmpty())
				{
					// make it null
					iUsers = null;
				}
				else
				{
					// make a deep copy of the users in the table
					Vector c = (Vector) UTL_TObjectCopier.Copy(iUsers);

					if (c.contains(sAny))
					{
						// remove "Anyuser" from the list
						c.remove(sAny);
						// add the any-user value to the list
						c.addElement(TD_IIF.sAnyUser.toString2());
					}

					// now convert the vector to an object arry
					Object[] data = new Object[c.size()];
					c.copyInto(data);

					// make the filter using the objects
					result = new DB_TFilter(GetName(), " in ", data);
				}
			}

			// null if there is no filter
			return result;
		}

		/**
		 * @see com.ralletor.bg.core.server.ui.filter.filters.FV_TOPModel#GetSelectionData()
		 */
		public Object GetSelectionData()
		{
			String[] result = null;

			try
			{
				BG_TList ulList = UserInfo.GetLogonServer().users();
				result = new String[ulList.size() + 1];

				// add all users
				int i;
				for (i = 0; i < ulList.size(); i++)
				{
					result[i] = ((BG_TUserInfo) ulList.elementAt(i)).toString2();
				}

				// add the special anyuser option
				result[i] = TD_IIF.sAnyUser.toString2();

				// sort everything alphabetically
				Sort(result);
			}
			catch (Exception e)
			{
				// On any failure there is no selection list at all, not a partial one.
				e.printStackTrace();
				result = null;
			}
			// return the array with the users
			return result;
		}

	}

	/**
	 * The Date filter model
	 * 
	 */
	class DAModel extends FV_TDAModel
	{

		/**
		 * Constructor
		 * 
		 * @param name the name of this filter
		 */
		DAModel(String name)
		{
			super(name);
		}

		/**
		 * @see com.ralletor.bg.core.server.ui.filter.filters.FV_TDAModel#IsValueFiltered(java.lang.Object)
		 */
		public boolean IsValueFiltered(Object value)
		{
			// check the datatype
			if (value instanceof Date)
			{
				Date date = (Date) value;

				// always show the date
				if (GetType() == 0)
				{
					return true;
				}
				else if (GetType() == 1)
				{
					// Both bounds are exclusive, so a date equal to either end is hidden.
					if (date.after((Date) GetData1()) && date.before((Date) GetData2()))
					{
						return true;
					}
					else
					{
						return false;
					}
				}
				else if (GetType() == 4)
				{
					// The cutoff is relative to now. For example, with 7 days at Monday 10:00 the
					// cutoff is the next Monday 10:00. A negative count moves the cutoff into the
					// past.
					int days = ((Integer) GetData1()).intValue();
					// make a calendar and add the amount of days
					Calendar cal = Calendar.getInstance();
					cal.add(Calendar.DATE, days);

					if (date.before(cal.getTime()))
					{
						return true;
					}
					else
					{
						return false;
					}
				}
				else if (GetType() == 3)
				{
					int months = ((Integer) GetData1()).intValue();
					// make a calendar and add the amount of months
					Calendar cal = Calendar.getInstance();
					cal.add(Calendar.MONTH, months);

					if (date.before(cal.getTime()))
					{
						return true;
					}
					else
					{
						return false;
					}
				}
				else if (GetType() == 5)
				{
					int hours = ((Integer) GetData1()).intValue();
					// make a calendar and add the amount of hours
					Calendar cal = Calendar.getInstance();
					cal.add(Calendar.HOUR_OF_DAY, hours);

					if (date.before(cal.getTime()))
					{
						return true;
					}
					else
					{
						return false;
					}
				}

				return false;
			}
			else
			{
				return false;
			}
		}

		/**
		 * @see com.ralletor.bg.core.server.ui.filter.filters.FV_TDAModel#GetDBFilter()
		 */
		@Override
		public Object GetDBFilter()
		{
			DB_TFilter result = null;

			// Type 0 and unlisted types add no database restriction.
			if (GetType() == 0)
			{
				return null;
			}
			else if (GetType() == 1)
			{

				// make a between query for this period
				// add the period
				Date table[] = new Date[2];
				table[0] = (Date) GetData1();
				table[1] = (Date) GetData2();

				result = new DB_TFilter(GetName(), "BI", table);

			}
			else if (GetType() == 4)
			{
				int days = ((Integer) GetData1()).intValue();
				// make a calendar and add the amount of days
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.DATE, days);

				result = new DB_TFilter(GetName(), " <= ", cal.getTime());
			}
			else if (GetType() == 3)
			{
				int months = ((Integer) GetData1()).intValue();
				// make a calendar and add the amount of months
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.MONTH, months);

				result = new DB_TFilter(GetName(), " <= ", cal.getTime());
			}
			else if (GetType() == 5)
			{
				int hours = ((Integer) GetData1()).intValue();
				// make a calendar and add the amount of hours
				Calendar cal = Calendar.getInstance();
				cal.add(Calendar.HOUR_OF_DAY, hours);

				result = new DB_TFilter(GetName(), " <= ", cal.getTime());
			}

			return result;
		}
	}

	/**
	 * The State filter model
	 * 
	 */
	class STModel extends FV_TSTModel
	{

		/**
		 * Constructor
		 * 
		 * @param name the name of this filter
		 */
		public STModel(String name)
		{
			super(name);
		}

		/**
		 * @see com.ralletor.bg.core.server.ui.filter.filters.FV_TSTModel#GetSelectionData()
		 */
		public Object GetSelectionData()
		{
			// Only waiting and busy are offered, even though GetLocState also knows states 2 and
			// 3.
			Vector result = new Vector();
			result.add(new Short((short) 0));
			result.add(new Short((short) 1));
			return result;
		}

		/**
		 * @see com.ralletor.bg.core.server.ui.filter.filters.FV_TSTModel#GetLocState(java.lang.Object)
		 */
		public String GetLocState(Object data)
		{

			// Returns a localization key rather than translated text. A non-Short value throws
			// ClassCastException; an unknown state gives null.
			if (((Short) data).shortValue() == 0)
			{
				return "todo.state.waiting";
			}
			else if (((Short) data).shortValue() == 1)
			{
				return "todo.state.busy";
			}
			else if (((Short) data).shortValue() == 2)
			{
				return "todo.state.finished";
			}
			else if (((Short) data).shortValue() == 3)
			{
				return "todo.state.aborted";
			}
			else
			{
				return null;
			}
		}

		/**
		 * @see com.ralletor.bg.core.server.ui.filter.filters.FV_TSTModel#GetIconState(java.lang.Object)
		 */
		public BG_TImageIcon GetIconState(Object data)
		{
			return null;
		}

		/**
		 * @see com.ralletor.bg.core.server.ui.filter.filters.FV_TSTModel#GetDBFilter()
		 */
		@Override
		public Object GetDBFilter()
		{
			DB_TFilter result = null;

			Vector states = GetSelectedStates();

			// No selected state means no state restriction.
			if (states == null || states.isEmpty())
			{
				result = null;
			}
			else
			{
				// now convert the vector to an object arry
				Object[] data = new Object[states.size()];
				states.copyInto(data);

				// make the filter using the objects
				result = new DB_TFilter(TD_IIF.sCols[TD_IIF.sColState], " in ", data);
			}

			return result;

		}
	}

	/**
	 * The Type filter model
	 * 
	 */
	class TypeModel extends FV_TSTModel
	{

		/**
		 * Constructor
		 * 
		 * @param name the name of this filter
		 */
		public TypeModel(String name)
		{
			super(name);
		}

		/**
		 * @see com.ralletor.bg.core.server.ui.filter.filters.FV_TSTModel#GetSelectionData()
		 */
		public Object GetSelectionData()
		{
			Vector result = new Vector();
			result.add("CheckPoint");
			// Milestone actions are offered only under the same flex setting that adds the
			// Milestone Actions start filter.
			if (BG_TPerm.FlexInfo("fljobenabled"))
			{
				result.add("MilestoneAction");
			}
			result.add("UserAction");

			return result;
		}

		/**
		 * @see com.ralletor.bg.core.server.ui.filter.filters.FV_TSTModel#GetLocState(java.lang.Object)
		 */
		public String GetLocState(Object data)
		{
			String ttt = (String) data;
			if (ttt.equals("CheckPoint"))
			{
				return TD_IIF.sTypeCP;
			}
			// JobAction can be labelled here, although GetSelectionData never offers it.
			if (ttt.equals("JobAction"))
			{
				return TD_IIF.sTypeJobAction;
			}
			if (ttt.equals("MilestoneAction"))
			{
				return TD_IIF.sTypeMSAc;
			}
			if (ttt.equals("UserAction"))
			{
				return TD_IIF.sTypeUserAction;
			}
			return null;

		}

		/**
		 * @see com.ralletor.bg.core.server.ui.filter.filters.FV_TSTModel#GetIconState(java.lang.Object)
		 */
		public BG_TImageIcon GetIconState(Object data)
		{
			return null;

		}

		/**
		 * @see com.ralletor.bg.core.server.ui.filter.filters.FV_TSTModel#GetDBFilter()
		 */
		@Override
		public Object GetDBFilter()
		{
			DB_TFilter result = null;

			Vector types = GetSelectedStates();

			// Unlike the state filter, an empty selection still restricts: it excludes RedAlert. A
			// non-empty selection lists only the allowed types, and RedAlert is not among the
			// offered ones.
			if (types == null || types.isEmpty())
			{
				// no types are selected means that redalerts cannot be shown
				result = new DB_TFilter(TD_IIF.sCols[TD_IIF.sColType], " != ", new Object[]
				{ "RedAlert" });
			}
			else
			{
				// now convert the vector to an object arry
				Object[] data = new Object[types.size()];
				types.copyInto(data);

				// make the filter using the objects
				result = new DB_TFilter(TD_IIF.sCols[TD_IIF.sColType], " in ", data);
			}

			return result;

		}
	}

}
