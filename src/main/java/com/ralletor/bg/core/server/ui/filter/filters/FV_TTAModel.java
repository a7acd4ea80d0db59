/*
 * Holds a task-name filter as a Vector of raw task names, where null or empty lets every task
 * pass. GetSelectionData builds the offered task list once from the config server's
 * Tasks/Instances tree. It keeps only tasks that have OptionPanel data and whose License
 * expression is satisfied, then sorts them by translated name. GetDBFilter turns the selection
 * into an "in" filter on the column named after the model.
 */
package com.ralletor.bg.core.server.ui.filter.filters;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.ui.Message.Msg;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_EWrongDataType;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TFilterModel;
import com.ralletor.bg.core.server.ui.general.BG_TPerm;

import java.awt.Component;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class FV_TTAModel extends FE_TFilterModel
{
	public static final String sName = "TaskName";

	private static final String sLicKey = "License";
	private static final String sPanKey = "OptionPanel";

	private static final String sTaskInstances = "Tasks/Instances";

static
{
	// Loads the tasks localization database when the class loads, before any Loc.translate call
	// here.
	Loc.addDatabase("tasks");
}
	Vector iTasks = null;
	String[] iTaskList = null;
public FV_TTAModel()
{
	this(sName);
}
public FV_TTAModel(String name)
{
	super(name);
}
/**
 * Only notifies listeners; the cached iTaskList is kept, so GetSelectionData returns the same
 * list.
 */
public void RefreshSelectionData(Object data) throws FE_EWrongDataType
{
	//just a refresh
	fireDataChange();
}
public void AddTask(String task)
{
	if (iTasks == null)
		iTasks = new Vector();
	if (!iTasks.contains(task))
		iTasks.addElement(task);
}
public void RemoveTask(String task)
{
	if (iTasks == null)
		return;

	if (iTasks.contains(task))
		iTasks.removeElement(task);
}
public boolean IsValueFiltered(Object value)
{
	if (iTasks == null || iTasks.isEmpty())
		return true;

	if (iTasks.contains(value))
		return true;
	else
		return false;
}
public void SetFilter(Object obj) throws FE_EWrongDataType
{
	if (obj != null)
	{
		if (obj instanceof  Vector)
		{
			iTasks = (Vector)obj;
		}
		else
		{
			throw new FE_EWrongDataType("filters.error.wrongdatatype",GetName());
		}
	}
	else
		iTasks = null;

	fireFilterChange();
}
public Object GetFilter()
{
	if (iTasks != null && iTasks.isEmpty())
		iTasks = null;

	return iTasks;
}
public Object GetDBFilter()
{
	DB_TFilter taskFilter = null;
	if (iTasks != null)
	{
		if (iTasks.isEmpty())
		{
			//all filter
			iTasks = null;
		}else
		{
			// some tasks selected
			Object[] tasks = new Object[iTasks.size()];
			iTasks.copyInto(tasks);
			// The column is the model's own name, which is "TaskName" for the default constructor.
			taskFilter = new DB_TFilter(GetName(), " in ", tasks);
		}
	}

	return taskFilter;
}
public Object GetSelectionData()
{
	// The result is cached in iTaskList. A failure or a missing child list leaves it null, so the
	// next call asks the config server again.
	if (iTaskList == null)
	{
		try
		{
			BG_TTree tree = (BG_TTree)Finder.getConfigServer().Get(sTaskInstances);
			String[] list = tree.GetChildrenList();
			Vector allowedTasks = null;
			if (list != null)
			{
				allowedTasks = new Vector(1+list.length);
				String task;
				for (int i=0;i<list.length;i++)
				{
					task = list[i];
					BG_TTree taskTree = tree.GetChild(task);
					if (taskTree.GetDataOfChild(sPanKey,47) != null)
					{
						String key = (String)taskTree.GetDataOfChild(sLicKey,47);
						boolean accept = true;
						if (key != null)
						{
							// "," combines licenses with or, "+" with and
							char mode = 1;
							boolean rc;
							String detail;
							StringTokenizer st = new StringTokenizer(key,",+",true);
							while (st.hasMoreTokens())
							{
								detail = st.nextToken();
								if (detail.equals(","))
									mode = 0;
								else if (detail.equals("+"))
									mode = 1;
								else
								{
									rc = BG_TPerm.FlexInfo(detail);
									if (mode == 0)
									{
										accept = accept==false && rc==false ? false : true;
									}
									else if (mode == 1)
									{
										accept = accept==true && rc == true ? true : false;
									}
								}
							}
						}
						if (!accept)
						{
							System.out.println("No license for " + task);
						}
						else
							allowedTasks.addElement(task);
					}
				}
			}
			
			if (allowedTasks != null)
			{
				// localNames and iTaskList are filled in parallel, so index i refers to the same
				// task in both.
				String[] localNames = new String[allowedTasks.size()];
				iTaskList = new String[allowedTasks.size()];
				//tasks need to be in local language
				Enumeration enm = allowedTasks.elements();
				int index = 0;
				while (enm.hasMoreElements())
				{
					String task = (String)enm.nextElement();
					localNames[index] = Loc.translate(task);
					iTaskList[index] = task;
					index++;
				}

				//make sure sorted on local name, not english name
				//bubble sort
				int i;
				int j;
				// Each swap moves both arrays together, so iTaskList ends up ordered by the
				// upper-cased translated name while still holding raw names.
				for (i=0;i<localNames.length;i++)
					for (j=i+1;j<localNames.length;j++)
					{
						if (localNames[i].toUpperCase().compareTo(localNames[j].toUpperCase()) > 0)
						{
							String tmp = localNames[i];
							localNames[i] = localNames[j];
							localNames[j] = tmp;
							tmp = iTaskList[i];
							iTaskList[i] = iTaskList[j];
							iTaskList[j] = tmp;
						}
					}
				
				
				
			}
			else
				iTaskList = null;
		}
		catch(Exception e)
		{
			e.printStackTrace();
			Msg.error((Component)null,Loc.translate("filter.error.couldnotretrievetaskslistfromconfigeditor"));
			iTaskList = null;
		}
	}

	// Callers get an empty array rather than null when no list is available.
	if (iTaskList == null)
		return new String[0];
	else
		return iTaskList;
}
}
