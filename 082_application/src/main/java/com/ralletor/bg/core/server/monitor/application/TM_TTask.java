/*
 * Holds one task as a fixed 34-slot Object array, filled by key from a task Hashtable or taken
 * whole from a given array, and serves it through column reads, per-column comparison and a unique
 * ID. compareTo turns a view column into an array slot through WIP2Col, while GetDataInColumn and
 * SetValueAt take raw slot numbers. Reads of slots 3 and 4 ask the task manager server for live
 * values, and the progress in slot 14 is overridden by the state in slot 20.
 */
package com.ralletor.bg.core.server.monitor.application;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt8;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.taskmanager.jsrv.TM_TProxy;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_ICacheData;

import java.io.Serializable;
import java.util.Date;
import java.util.Hashtable;

public class TM_TTask implements Serializable, BG_ICacheData {

  /**
   * The Hashtable constructor never fills slots 25, 26 and 32, so they stay null.
   */
  private Object[] iData;
	/**
	 * Returned as the progress value whenever the task state is "5" or "6".
	 */
	public static final BG_TUInt8 s100Prc = new BG_TUInt8(100);

  public TM_TTask(Hashtable aTask){
    // Holding the Hashtable's lock for the whole copy keeps its other synchronized users from
    // changing it midway, so all slots come from one state of the table.
    synchronized (aTask){
			iData = new Object[34];
			
			iData[0] = aTask.get("TaskID");
			iData[1] = aTask.get("ShortID");
			iData[2] = aTask.get("TaskType");
			iData[3] = aTask.get("Parents");
			iData[4] = aTask.get("Subtasks");
			iData[5] = aTask.get("TaskName");
			iData[6] = aTask.get("TaskNameLoc");
			iData[7] = aTask.get("TicketName");
			iData[8] = aTask.get("Name");
			iData[9] = aTask.get("UserName");
			iData[10] = aTask.get("Created");
			iData[11] = aTask.get("Started");
			iData[12] = aTask.get("Finished");
			iData[13] = aTask.get("Ended");
			iData[14] = aTask.get("Progress");
			iData[16] = aTask.get("Annotation");
			iData[15] = aTask.get("Stage");
			iData[19] = aTask.get("Queue");
			iData[20] = aTask.get("State");
			iData[18] = aTask.get("Host");
			iData[17] = aTask.get("ExecState");
			iData[21] = aTask.get("Priority");
			iData[22] = aTask.get("HoldUntil");
			iData[23] = aTask.get("SourceType");
			iData[24] = aTask.get("Source");
			iData[29] = aTask.get("OrderID");
			// Falls back to the "OrderId" key when "OrderID" is absent.
			if( iData[29] == null ) iData[29] = aTask.get("OrderId");
			iData[27] = aTask.get("JID");
			iData[28] = aTask.get("JobName");
			iData[30] = aTask.get("WFID");
			iData[31] = aTask.get("TKID");
		  
			iData[33] = aTask.get("DeviceName");
    }
  }

	public TM_TTask( Object[] aData )
	{
		// Keeps the caller's array itself, so later SetValueAt calls and outside changes to that
		// array are seen by both.
		iData = aData;
	}


  /**
   * Compares this task's value in the mapped column with a bare column value, not another task; a
   * null sorts first, and the branch is chosen by this task's value type, so the argument must be
   * of the same type. Strings, Integers, Bytes and Dates use natural order, true sorts before
   * false, and a type not listed gives 0.
   */
  public int compareTo(Object object, int aColumn) {
    int returnType = 0;
    short column = WIP2Col(aColumn);
    Object myValue =  iData[column];
    if( myValue == null && object == null)
      return 0;
	  else if (myValue == null)
		  return -1;
	  else if (object == null)
		  return 1;

    if(myValue instanceof String){
      String value = (String)object;
      String other = (String)myValue;
      returnType =  other.compareTo(value);
    }else if(myValue instanceof Integer){
      Integer value = (Integer)object;
      Integer other = (Integer)myValue;
      returnType =  other.compareTo(value);
    }else if(myValue instanceof Boolean){
      boolean value = ((Boolean)object).booleanValue();
      boolean other = ((Boolean)myValue).booleanValue();
      if(other == value)
          returnType =  0;
      if( !other && value)
          returnType =  1;
      if(other && !value)
          returnType =  -1;
    }else if(myValue instanceof Byte){
      Byte value = (Byte)object;
      Byte other = (Byte)myValue;
      returnType =  other.compareTo(value);
    }else if(myValue instanceof Date){
      Date value = (Date)object;
      Date other = (Date)myValue;
      returnType =  other.compareTo(value);
    }
    else if(myValue instanceof BG_TUInt8){
			BG_TUInt8 value = (BG_TUInt8)object;
      BG_TUInt8 other = (BG_TUInt8)myValue;
			int value_ = value.intValue();
			int other_ = other.intValue();
			if( value_ == other_)
					returnType =  0;
			if( value_ < other_)
					returnType =  1;
			if( value_ > other_)
					returnType =  -1;
		}
    return returnType;
  }

	public void SetValueAt(
		int column,
	Object value)
	{
		// Takes a raw slot, not a WIP2Col view column.
		iData[column] = value;
	}

  public String toString(){
    // Shows slot 6, filled from the TaskNameLoc key.
    return (String)iData[6];
  }

  public String toString2(){
    StringBuffer lBuffer = new StringBuffer("\nTask: = ");
    for(int i=0;i<iData.length;i++){
      lBuffer.append( "\n"+iData[i] );
    }
    return lBuffer.toString();
  }

  public boolean equals(Object obj)
  {
    if( obj instanceof TM_TTask )
    {
      // Two tasks are equal when their slot 0 TaskID strings match; the other slots are ignored.
      boolean lRes = ((String)iData[0]).equals(
			  (String)((TM_TTask)obj).GetDataInColumn(0) );
      if( lRes )
        return true;
      else
        return false;
    }
    return false;
  }


	// Maps a view column (sign ignored) to its slot in iData
	public static final short WIP2Col( int aColumn )
	{
		int myColumn = aColumn;
		if(myColumn <0) myColumn = -myColumn;
		switch( myColumn )
		{
		  case 0:   return 0;     // TaskID
			case 1:   return 1;     // ShortID
			case 2:   return 2;     // TaskType
			case 3:   return 5;     // TaskName
			case 4:   return 6;     // TaskNameLoc
			case 5:   return 7;     // TicketName
			case 6:   return 9;     // UserName
			case 7:   return 8;     // Name
			case 8:   return 16;    // Annotation
			case 9:   return 10;    // Created
			case 10:  return 11;    // Started
			case 11:  return 12;    // Finished
			case 12:  return 13;    // Ended
			case 13:  return 14;    // Progress
			case 14:  return 15;    // Stage
			case 15:  return 17;    // ExecState
			case 16:  return 18;    // Host
			case 17:  return 19;    // Queue
			case 18:  return 20;    // State
			case 19:  return 21;    // Priority
			case 20:  return 22;    // HoldUntil
			case 21:  return 23;    // SourceType
			case 22:  return 24;    // Source
			case 23:  return 25;
			case 24:  return 26;
			case 25:  return 27;    // JID
			case 26:  return 28;    // JobName
			case 27:  return 29;    // OrderID
			case 28:  return 30;    // WFID
			case 29:  return 31;    // TKID
			case 31:  return 33;    // DeviceName
			// Column 30 and every column above 31 map to -1.
			default:  return -1;
		}
	}


	public Object GetDataInColumn(int aColumn)
	{
		if(iData==null) return null;
		// While slot 20 holds state "5" or "6", progress reads as the shared 100 constant whatever
		// slot 14 holds; slot 20 must then be a non-null String.
		if( aColumn == 14 )
		{
			BG_TUInt8 myBG_prc = (BG_TUInt8)iData[aColumn];
			String taskState = (String)iData[20];
			if( taskState.equals("5") ) return s100Prc;
			if( taskState.equals("6") ) return s100Prc;
			return myBG_prc;
		}
		else if( aColumn == 4 )
		{
			String iid = (String)iData[0];
			// Subtasks come fresh from the task manager on each read, not from slot 4; any failure
			// is printed and the read falls back to the stored slot.
			TM_TProxy taskMgrServer = Finder.getTaskMgrServer();
			try
			{
				return taskMgrServer.GetTaskInfo(iid).get("Subtasks");
			}
			catch( Throwable e )
			{
				e.printStackTrace();
			}
		}
		else if( aColumn == 3 )
		{
			// Parents use the same live lookup and fallback as subtasks.
			String iid = (String)iData[0];
			TM_TProxy taskMgrServer = Finder.getTaskMgrServer();
			try
			{
				return taskMgrServer.GetTaskInfo(iid).get("Parents");
			}
			catch( Throwable e )
			{
				e.printStackTrace();
			}
		}
		return iData[aColumn];
	}

	public Object GetUniqueID()
	{
		if(iData!=null)
			return iData[0];
		else
			return null;
	}
}
