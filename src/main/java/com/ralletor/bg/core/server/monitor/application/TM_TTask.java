/*
 * Holds one task's fields as a table row in a 38-slot array, filled either from a keyed table of
 * task attributes or supplied whole. Table code reads values by slot through GetDataInColumn,
 * while sorting goes through compareTo, which first turns a table column into a slot with WIP2Col.
 * The progress, parent and subtask slots are worked out on read rather than returned as stored,
 * and the task identifier in slot 0 serves as the unique id and the basis of equality.
 */
package com.ralletor.bg.core.server.monitor.application;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_ICacheData;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Objects;

public class TM_TTask implements Serializable, BG_ICacheData {

    /**
     * Slots the keyed constructor never sets (such as 25, 26, 32 and 34) stay null; keys read with
     * get also leave null when missing, while keys read with getOrDefault become an empty string.
     */
    private Object iData[];	
    /**
     * Shared progress value that GetDataInColumn(14) returns for tasks in state "5" or "6", so all
     * such tasks return this same instance.
     */
    public static final BG_TUInt8 s100Prc = new BG_TUInt8(100);

    public TM_TTask(Hashtable<String, Object> iHash)
    {
	// Holding the table's monitor keeps other Hashtable calls on the same table from changing it
	// mid-copy, so the slots form one consistent snapshot.
	synchronized(iHash)
	    {
		iData = new Object[38];
		iData[0] = iHash.get("TaskID"); 
		iData[1] = iHash.get("ShortID");
		iData[5] = iHash.get("TaskName");
		iData[16] = iHash.get("Annotation");
		iData[10] = iHash.get("Created");
		iData[14] = iHash.get("Progress");
		iData[19] = iHash.get("Queue");
		iData[20] = iHash.get("State");
		iData[30] = iHash.get("WFID");
		iData[31] = iHash.getOrDefault("TKID", "");
		iData[2] = iHash.get("TaskType");
		iData[6] = iHash.get("TaskNameLoc");
		iData[7] = iHash.get("TicketName");
		iData[17] = iHash.get("ExecState");
		iData[9] = iHash.get("UserName");
                iData[27]= iHash.getOrDefault("JID","");
		iData[28]= iHash.getOrDefault("JobName","");
		iData[29]= iHash.getOrDefault("OrderId","");		
		iData[8] = iHash.get("Name");
		iData[21] = iHash.get("Priority");
		iData[15] = iHash.getOrDefault("Stage", "");
		iData[18] = iHash.get("Host");
		iData[11] = iHash.get("Started");
		iData[13] = iHash.get("Ended");
		iData[12] = iHash.get("Finished");
		iData[23] = iHash.get("SourceType");
		iData[24] = iHash.get("Source");
		iData[3] = iHash.get("Parents");
		iData[4] = iHash.get("Subtasks");                    
		iData[22] = iHash.get("HoldUntil");
                iData[33] = iHash.getOrDefault("DeviceName", ""); 
		iData[35] = iHash.getOrDefault("LocationCategory","");
	    }
    }

    public TM_TTask(Object[] aData)
    {
	// The array is kept as given rather than copied, so later changes by the caller show through;
	// a null array throws at once.
	iData = Objects.requireNonNull(aData);
    }

    
    public int compareTo(Object other, int col)
    {		
	// The slot value is compared with other itself, so other must be a value of the slot's type
	// rather than another task; a null sorts before any value, and the branch is chosen by the
	// slot value's runtime type.
	int ret = 0;
	short icol = TM_TTask.WIP2Col(col);
	Object First = iData[icol];
	if ((First == null) && (other == null))
	    {
		ret = 0;
	    }
	else
	    {
		if (First == null)
		    {
			ret = -1;
		    }
		else
		    if (other == null)
			{
			    ret = 1;
			}
		    else
			if (First instanceof String)
			    {
				ret = ((String) First).compareTo((String) other);
			    }
			else if (First instanceof Integer)
			    {
				ret = ((Integer) First).compareTo((Integer) other);
			    }
			else if (First instanceof Boolean)
			    {
				// True sorts before false: true against false gives -1, false against true gives
				// 1.
				boolean val2 = ((Boolean) other).booleanValue();
				boolean val1 = ((Boolean) First).booleanValue();
				if (val1 == val2)
				    ret = 0;
				;
				if ((val1 == false) && (val2 == true))
				    ret = 1;
				;
				if ((val1 && (val2 == false)))
				    ret = -1;
				;
			    }
			else if (First instanceof Byte)
			    {
				ret = ((Byte) First).compareTo((Byte) other);
			    }
			else if (First instanceof java.util.Date)
			    {
				ret = ((java.util.Date) First).compareTo((java.util.Date) other);
			    }
			else if (First instanceof com.ralletor.bg.core.server.bgtypes.BG_TUInt8)
			    {
				// progress values sort in descending order
				int val2 = ((BG_TUInt8) other).intValue();
				// For progress, 80 against 20 gives 1 and 20 against 80 gives -1.
				int val1 = ((BG_TUInt8) First).intValue();
				if (val1 == val2)
				    ret = 0;
				;
				if ((val1 > val2))
				    ret = 1;
				;
				if ((val1 < val2))
				    ret = -1;
				;
				
			    }
	    }
	// A slot type not handled above, such as Long, leaves the result at 0, so such values compare
	// equal.
	return ret;
    }

    public void SetValueAt(int column, Object obj)
    {
	// column is a slot index used directly, not a table column passed through WIP2Col.
	iData[column] = obj;
    }

    public String toString()
    {
	// Returns slot 6, filled from the "TaskNameLoc" key, or null when that key was absent.
	return (String) iData[6];
    }

    public String toString2()
    {
	StringBuffer ret = new StringBuffer("\nTask: = ");
	// Every slot is printed on its own line, nulls as "null".
	for (int i = 0; i < iData.length; i++)
	    {
		ret.append("\n");
		ret.append(String.valueOf(iData[i]));
	    }
	;
	return ret.toString();
    }

    public boolean equals(Object b)
    {
	if (b instanceof TM_TTask)
	    {
		// Equality rests only on the slot 0 identifiers compared as strings, read through
		// GetDataInColumn(0) for the other task.
		String id1 = (String) iData[0];
		String id2 = (String) ((TM_TTask) b).GetDataInColumn(0);
		if (id1.equals(id2)) return true;
		;

	    }
	;
	return false;
    }

    // Maps a table column index to the matching slot in iData.
    public static final short WIP2Col(int idx)
    {
	short ret = -1;
	// A negative index is treated as its absolute value, so -3 maps like 3, to slot 5.
	if (idx < 0) idx = -idx;
	;
	switch (idx)
	    {
	     case 0 :
		 ret = 0;
		 break;
	     case 1 :
		 ret = 1;
		 break;
	     case 2 :
		 ret = 2;
		 break;
	     case 3 :
		 ret = 5;
		 break;
	     case 4 :
		 ret = 6;
		 break;
	     case 5 :
		 ret = 7;
		 break;
	     case 6 :
		 ret = 9;
		 break;
	     case 7 :
		 ret = 8;
		 break;
	     case 8 :
		 ret = 16;
		 break;
	     case 9 :
		 ret = 10;
		 break;
	     case 10 :
		 ret = 11;
		 break;
	     case 11:
		 ret = 12;
		 break;
	     case 12:
		 ret = 13;
		 break;
	     case 13:
		 ret = 14;
		 break;
	     case 14:
		 ret = 15;
		 break;
	     case 15 :
		 ret = 17;
		 break;
	     case 16 :
		 ret = 18;
		 break;
	     case 17:
		 ret = 19;
		 break;
	     case 18 :
		 ret = 20;
		 break;
	     case 19 :
		 ret = 21;
		 break;
            case 20 :
                ret = 22;
                break;
            case 21 :
                ret = 23;
                break;
            case 22 :
                ret = 24;
                break;
            case 23 :
                ret = 25;
                break;
            case 24 :
                ret = 26;
                break;
            case 25 :
                ret = 27;
		break;
	    case 26 :
		ret = 28;
		break;
	    case 27 :
		ret = 29;
		break;
	    case 28 :
		ret = 30;
		break;
	    case 29 :
		ret = 31;
		break;
	    case 31 :
		ret = 33;
		break;
	    case 33 :
		ret = 35;
		break;
	    // Column indexes 30, 32 and anything above 33 have no slot and yield -1.
	    default :
		ret = -1;
	    }
	;
	return ret;
    }

    public Object GetDataInColumn(int col)
    {
	// col is used as a slot index directly; slot 14 holds the stored progress and slot 20 the
	// state string.
	if (col == 14)
	    {
		// finished tasks always report 100 percent
		BG_TUInt8 done = (BG_TUInt8) iData[col];
		String status = (String)iData[20];
		if (status.equals("5") || status.equals("6")) {
			return s100Prc;
		}
		return done;
	    }
	else
		if (col == 4) {
			// Subtasks, and parents in the next branch, are fetched fresh from the task manager
			// server by the slot 0 identifier on every read; if the call throws, the value stored
			// at construction is returned instead.
			String taskGUID = (String)iData[0];
			TM_TProxy iTMProxy = Finder.getTaskMgrServer();
			Object ret = iData[col];
				try {
					ret = iTMProxy.GetTaskInfo(taskGUID).get("Subtasks");
				} catch (Exception e) {
					e.printStackTrace();
				}

			return ret;
		}
		else if (col == 3) {
			String taskGUID = (String)iData[0];
			TM_TProxy iTMProxy = Finder.getTaskMgrServer();
			Object ret = iData[col];
			try {
				ret = iTMProxy.GetTaskInfo(taskGUID).get("Parents");
			} catch (Exception e) {
				e.printStackTrace();
			}

			return ret;

		}
		else
	    {
	    	return iData[col];

	    }
    }

    public Object GetUniqueID()
    {
	// The slot 0 task identifier, the same value equals compares.
	return iData[0];
    }

}
