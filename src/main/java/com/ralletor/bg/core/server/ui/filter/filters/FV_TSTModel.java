/*
 * Holds the selection of a task status filter and turns it into a database filter. A selection is
 * a Vector that mixes the Short exit-state constants from TM_IIF with the string codes
 * "0","1","2","3","5". GetSelectionData offers these values as choices, and GetLocState and
 * GetIconState map each one to a localization key and an icon. IsValueFiltered, GetFilter and
 * GetDBFilter all read the same Vector, and a null or empty selection lets every status pass. The
 * Disable* methods narrow the offered choices, then re-apply the current selection so listeners
 * see a data change followed by a filter change.
 */
package com.ralletor.bg.core.server.ui.filter.filters;

import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_IIF;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_EWrongDataType;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TDialog;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TFilterModel;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

import java.util.Enumeration;
import java.util.Vector;

public class FV_TSTModel extends FE_TFilterModel
{
	public static String sName = "Status";
	
	/**
	 * Exit-state choices, held as Short objects; GetDBFilter relies on that type to route a
	 * selected value to the exit-state column instead of the state column.
	 */
	public static final Short[] sExecStates =
		{
		TM_IIF.sTESOK,TM_IIF.sTESWarning,TM_IIF.sTESChainFailed,TM_IIF.sTESError,TM_IIF.sTESCanceled
		};
	/**
	 * String state codes in the order GetSelectionData offers them; GetLocState maps them to the
	 * waiting, onhold, onholduntil, running and executed keys respectively.
	 */
	public static final String[] sStates =
		{
		"2","0","1","3","5"
		};

	private String iExecStateColName = TM_IIF.sWIPCols[TM_IIF.sWIPColExitSt];
	private String iStateColName = TM_IIF.sWIPCols[TM_IIF.sWIPColState];
	/**
	 * Selected values. Null and empty both mean no restriction, and SetFilter(null), Clear,
	 * GetFilter and GetDBFilter can all leave this field null, so every reader checks for null
	 * first.
	 */
	private Vector iSelectedStates = new Vector();
	private boolean iActiveStatesDisabled = false;
	private boolean iSingleTaskStatesDisabled = false;
	private boolean iWorkflowStatesDisabled = false;
public FV_TSTModel()
{
	this(sName);
}
public FV_TSTModel(String name)
{
	super(name);
}
/**
 * Each Disable* setter changes only what GetSelectionData offers; a value that is already selected
 * stays selected even when its group is disabled. Passing the unchanged selection back to
 * SetFilter fires the filter change, and it cannot hit the wrong-type branch because the field is
 * typed Vector.
 */
public void DisableActiveStates(boolean disabled) throws Exception
{	
	iActiveStatesDisabled = disabled;
	fireDataChange();
	SetFilter(iSelectedStates);
}
public void DisableWorkflowStates(boolean disabled) throws Exception
{	
	iWorkflowStatesDisabled = disabled;
	fireDataChange();
	SetFilter(iSelectedStates);
}
public void DisableSingleTaskStates(boolean disabled) throws Exception
{	
	iSingleTaskStatesDisabled = disabled;
	fireDataChange();
	SetFilter(iSelectedStates);
}
/**
 * initialStateColName is not used; both filter columns take latestStateColName.
 */
public void SetColNames(String initialStateColName, String latestStateColName)
{
	iExecStateColName = latestStateColName;
	
	// always filter on the latest state
	iStateColName = iExecStateColName;
}
protected Vector GetSelectedStates()
{
	return iSelectedStates;
}
private String GetExecStateColName()
{
	return iExecStateColName;
}
private String GetStateColName()
{
	return iStateColName;
}
public void Clear()
{
	iSelectedStates = null;
}
public void AddState(Object state)
{
	FE_TDialog.Debug("FV_TSTModel - AddState");

	if (iSelectedStates == null)
	{
		iSelectedStates = new Vector();
	}
	if (!iSelectedStates.contains(state))
	{
		iSelectedStates.addElement(state);
	}
}
/**
 * Returns a localization key, or null for an unknown value. Matching goes through equals, so a
 * Short never matches one of the string codes.
 */
public String GetLocState(Object state)
{
	if (state.equals("0"))
	{
		return "tasks.state.onhold";
	}
	else if (state.equals("1"))
	{
		return "tasks.state.onholduntil";
	}
	else if (state.equals("2"))
	{
		return "tasks.state.waiting";
	}
	else if (state.equals("3"))
	{
		return "tasks.state.running";
	}
	else if (state.equals("5"))
	{
		return "tasks.state.executed";
	}
	else if (state.equals(TM_IIF.sTESOK))
	{
		return "tasks.state.ok";
	}
	else if (state.equals(TM_IIF.sTESWarning))
	{
		return "tasks.state.warning";
	}
	else if (state.equals(TM_IIF.sTESChainFailed))
	{
		return "tasks.state.chainfailed";
	}
	else if (state.equals(TM_IIF.sTESError))
	{
		return "tasks.state.error";
	}
	else if (state.equals(TM_IIF.sTESCanceled))
	{
		return "tasks.state.canceled";
	}
	else
	{
		return null;
	}
}
public BG_TImageIcon GetIconState(Object state)
{
	if (state.equals("0"))
	{
		return BG_TImageIcon.LoadImageFor("status_paused");
	}
	else if (state.equals("1"))
	{
		return BG_TImageIcon.LoadImageFor("status_paused_untill");
	}
	else if (state.equals("2"))
	{
		return BG_TImageIcon.LoadImageFor("status_waiting");
	}
	else if (state.equals("3"))
	{
		return BG_TImageIcon.LoadImageFor("status_running");
	}
	else if (state.equals("5"))
	{
		return BG_TImageIcon.LoadImageFor("status_executed");
	}
	else if (state.equals(TM_IIF.sTESOK))
	{
		return BG_TImageIcon.LoadImageFor("status_successfully_done");
	}
	else if (state.equals(TM_IIF.sTESWarning))
	{
		return BG_TImageIcon.LoadImageFor("status_warning_done");
	}
	else if (state.equals(TM_IIF.sTESChainFailed))
	{
		return BG_TImageIcon.LoadImageFor("status_workflow_failed");
	}
	else if (state.equals(TM_IIF.sTESError))
	{
		return BG_TImageIcon.LoadImageFor("status_failed");
	}
	else if (state.equals(TM_IIF.sTESCanceled))
	{
		return BG_TImageIcon.LoadImageFor("status_cancelled");
	}
	else
	{
		return null;
	}
}
/**
 * With no selection every value passes. Otherwise only values equal to a selected entry pass, so
 * the type must match as well: a Short never equals the string "2".
 */
public boolean IsValueFiltered(Object value)
{
	if (iSelectedStates == null || iSelectedStates.isEmpty())
	{
		return true;
	}

	if (iSelectedStates.contains(value))
		return true;
	else
		return false;
}
/**
 * Accepts only a Vector or null and keeps that Vector itself rather than a copy. Any other type
 * throws before the state changes or any change is fired.
 */
public void SetFilter(Object obj) throws FE_EWrongDataType
{
	FE_TDialog.Debug("FV_TSTModel - SetFilter " + obj);

	if (obj != null)
	{
		if (obj instanceof  Vector)
		{
			iSelectedStates = (Vector)obj;
		}
		else
		{
			throw new FE_EWrongDataType("filters.error.wrongdatatype",GetName());
		}
	}
	else
		iSelectedStates = null;

	fireFilterChange();
}
public Object GetFilter()
{
	if (iSelectedStates != null && iSelectedStates.isEmpty())
		iSelectedStates = null;

	return iSelectedStates;
}
public Object GetDBFilter()
{
	DB_TFilter stateFilter = null;
	DB_TFilter execStateFilter = null;
	if (iSelectedStates != null)
	{
		if (iSelectedStates.isEmpty())
		{
			//all filter
			iSelectedStates = null;
            return null;
		}else
		{
			// some states selected
			Vector lExecSelectedStates = new Vector();
			Vector lSelectedStates = new Vector();
			Object state = null;
			Enumeration en = iSelectedStates.elements();
			while (en.hasMoreElements())
			{
				state = en.nextElement();
				if (state instanceof Short)
				{
					lExecSelectedStates.addElement(state);
                                        // A selected error exit state also matches
                                        // TM_IIF.sTESException.
                                        if (TM_IIF.sTESError.equals(state)){
                                             lExecSelectedStates.addElement(TM_IIF.sTESException);
                                        }
				}
				else
				{
					lSelectedStates.addElement(state);
                                        // Running also covers the waiting-start state.
                                        if("3".equals(state))
                                        {
                                             lSelectedStates.addElement("4");
                                        }
				}				
			}
                       
			// For a selection {TM_IIF.sTESError, "3"} this yields a state filter on "3","4" and an
			// exit-state filter on sTESError and sTESException; the reused variable state holds
			// each array.
			if (!lSelectedStates.isEmpty())	
			{		
				state = new Object[lSelectedStates.size()];
				lSelectedStates.copyInto((Object[])state);
                                stateFilter = new DB_TFilter(GetStateColName(), " in " , (Object[])state);
			}
			if (!lExecSelectedStates.isEmpty())
			{
				
                                state = new Object[lExecSelectedStates.size()];
				lExecSelectedStates.copyInto((Object[])state);
				execStateFilter = new DB_TFilter(GetExecStateColName(), " in " , (Object[])state);
			}
			
			// With both kinds selected, the two filters are combined in one DB_TFilterSet through
			// AddOr. With only one kind, that single DB_TFilter is returned.
			if (execStateFilter != null)
			{
				if(stateFilter != null)
				{
					DB_TFilterSet set = new DB_TFilterSet();
					set.Add(stateFilter);
					set.Add(execStateFilter);
					set.AddOr();
					return set;
				}
				return execStateFilter;
			}
			else
				return stateFilter;
		}
	}
	else
	{
		// all states selected
		return null;
	}
}
/**
 * OK, Warning and Canceled are always offered; chain failed and error are offered unless their
 * groups are disabled, and the five string codes unless active states are disabled. For example,
 * with only active states disabled the list holds five Short values.
 */
public Object GetSelectionData()
{
	FE_TDialog.Debug("FV_TSTModel - GetSelectionData()");

	// Leave out the states disabled by DisableSingleTaskStates, DisableWorkflowStates and DisableActiveStates
        Vector vVec = new Vector();

	vVec.addElement(TM_IIF.sTESOK);
	vVec.addElement(TM_IIF.sTESWarning);
	vVec.addElement(TM_IIF.sTESCanceled);
	if (!iWorkflowStatesDisabled)
		vVec.addElement(TM_IIF.sTESChainFailed);
	if (!iSingleTaskStatesDisabled)
		vVec.addElement(TM_IIF.sTESError);

	if (!iActiveStatesDisabled)
	{
	   vVec.addElement("2");
		vVec.addElement("0");
		vVec.addElement("1");
		vVec.addElement("3");
		vVec.addElement("5");
	}
	return vVec;

}
public void RefreshSelectionData(Object data) throws FE_EWrongDataType
{
	//not needed, the items are always the same
}
}
