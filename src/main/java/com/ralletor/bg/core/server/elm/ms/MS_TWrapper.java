/*
 * Holds one milestone record and tracks which of its fields changed, so a caller can build a
 * column update from it. Each setter truncates strings to a per-column length from the shared
 * static sLengths table and sets one bit in iDirtyFlags; GetColsToUpd turns the set bits into a
 * column-name-to-value map through MS_TProxy.ColumnName, and ClearDirtyFlags resets them. The
 * action counters drive iState: adding, removing or handling actions moves it between open and
 * all-handled, and setState keeps the confirmation date in step. BG_Pack and BG_UnPack carry the
 * same fields, dirty bits included, in one fixed order that both sides must keep.
 */
package com.ralletor.bg.core.server.elm.ms;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TUserInfo;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.util.Date;
import java.util.Hashtable;

/**
 * class representing a milestone object
 * - modified fields are tracked by dirty flags, from which the
 *   columns to update are generated
 * - packable and human readable
 *
 */
public final class MS_TWrapper implements BG_IPackable, BG_IHumanReadable
{
  /**
   * One maximum length per column in MS_IIF.sCols, indexed by the same column number GetColsToUpd
   * passes to ColumnName; -1 means no limit until SetLengths installs real values.
   */
  private static int sLengths[] = new int[MS_IIF.sCols.length];
  static
  {
    for (int i = 0; i < sLengths.length; i++)
      sLengths[i] = -1;
  }
  
  /**
   * Each flag is a distinct power of two, so any mix of changed fields fits in the one int
   * iDirtyFlags, e.g. a name and owner change gives 1 | 128 = 129.
   */
  private static final int sFName = 1;
  private static final int sFJID = 2;
  private static final int sFJobName = 4;
  private static final int sFCreationDate = 8;
  private static final int sFDueDate = 16;
  private static final int sFReminderDate = 32;
  private static final int sFReminderState = 64;
  private static final int sFOwner = 128;
  private static final int sFDescription = 256; 
  private static final int sFState = 512;
  private static final int sFActionCount = 1024;
  private static final int sFHandledActionCount = 2048;
  private static final int sFConfirmationDate = 4096; 
  
  /**
   * Set by the setters and counter methods, read only by GetColsToUpd, and cleared only by
   * ClearDirtyFlags; it is also packed, so a copy knows what still needs writing.
   */
  private int iDirtyFlags = 0;
  
  private String iMSID; // identifies the milestone

  private String iName;
  private String iJID;
  private String iJobName;
  private Date iReminderDate;// Date or NULL
  private short iReminderState;
  private Date iCreationDate;
  private Date iDueDate;
  private BG_TUserInfo iOwner;
  private String iDescription;
  private short iState; // 0 = open, 1 = all actions handled, 2 = confirmed
  private int iActionCnt;
  private int iHandledActionCnt;
  private Date iConfirmationDate;
  
  public boolean equals(Object object)
  {
    boolean result = false;
    
    // Identity is the MSID alone; a wrapper whose MSID is null is never equal to anything, not
    // even itself.
    if (iMSID != null && object != null && object instanceof MS_TWrapper)
    {
      result = iMSID.equals(((MS_TWrapper) object).getMSID());
    }
    return result;
  }
  public String getMSID()
  {
    return iMSID;
  }
  
  public String getName()
  {
    return iName;
  }
  public String getJID()
  {
    return iJID;
  }
  public String getJobName()
  {
    return iJobName;
  }
  public Date getCreationDate()
  {
    return iCreationDate;
  }
  public Date getDueDate()
  {
    return iDueDate;
  }
  public Date getReminderDate()
  {
    return iReminderDate;
  }
  public short getReminderState()
  {
    return iReminderState;
  }
  public BG_TUserInfo getOwner()
  {
    return iOwner;
  }
  public String getDescription()
  {
    return iDescription;
  }
  public short getState()
  {
    return iState;
  }
  
  public int GetActionCount()
  {
    return iActionCnt;
  }
  public int GetHandledActionCount()
  {
    return iHandledActionCnt;
  }
  public Date getConfirmationDate()
  {
    return iConfirmationDate;
  }
  
  public void setName(String name)
  {
    // The sLengths index here (1, 2, 3, 9 below) is the column number the same field is written to
    // in GetColsToUpd.
    iName = Truncate(name, sLengths[1]);
    iDirtyFlags |= sFName;
  }
  public void setJID(String jid)
  {
    iJID = Truncate(jid, sLengths[2]);
    iDirtyFlags |= sFJID;
  }
  public void setJobName(String name)
  {
    iJobName = Truncate(name, sLengths[3]);
    iDirtyFlags |= sFJobName;
  }
  public void setOwner(BG_TUserInfo owner)
  {
    iOwner = owner;
    iDirtyFlags |= sFOwner;
  }
  public void setDescription(String descr)
  {
    iDescription = Truncate(descr, sLengths[9]);
    iDirtyFlags |= sFDescription;
  }
  public void setCreationDate(Date creation)
  {
    iCreationDate = creation;
    iDirtyFlags |= sFCreationDate;
  }
  public void setDueDate(Date due)
  {
    iDueDate = due;
    iDirtyFlags |= sFDueDate;
  }
  public void setReminderDate(Date reminder)
  {
    iReminderDate = reminder;
    iDirtyFlags |= sFReminderDate;
  } 
  public void setReminderState(short state)
  {
    iReminderState = state;
    iDirtyFlags |= sFReminderState;
  }
  public void setState(short state)
  {
    // State 2 stamps the confirmation date with the current time and any other state clears it, so
    // both the state bit and the confirmation-date bit become dirty together.
    iState = state;
    if (iState == 2)
      setConfirmationDate(new Date());
    else
      setConfirmationDate(null);
    iDirtyFlags |= sFState;
  }
  void setMSID(String msid)
  {
    iMSID = msid;
    // setting the key does not mark anything dirty
  }
  public void setActionCount(int number)
  {
    iActionCnt = number;
    iDirtyFlags |= sFActionCount;
  }
  public void setHandledActionCount(int number)
  {
    iHandledActionCnt = number;
    iDirtyFlags |= sFHandledActionCount;
  }
  protected void setConfirmationDate(Date date)
  {
    iConfirmationDate = date;
    iDirtyFlags |= sFConfirmationDate;
  }
  
  /**
   * Example: 2 actions, 2 handled, state 2; addAction(false) gives 3 and 2, the counts differ, so
   * the state drops to 0 and the confirmation date is cleared.
   */
  public void addAction(boolean done)
  {
    iActionCnt++;
    iDirtyFlags |= sFActionCount;
    if (done)
    {
      iHandledActionCnt++;
      iDirtyFlags |= sFHandledActionCount;
    }
    // Only moves to 1 from state 0, so a confirmed milestone (2) stays confirmed when the counts
    // match again.
    if (iActionCnt == iHandledActionCnt && 
        getState() != 1 && getState() != 2)
    {
      setState((short) 1);
    }
    else if (iActionCnt != iHandledActionCnt && getState() != 0)
    {
      setState((short) 0);
    }
  }
  /**
   * Unlike addAction, this never reopens: removing an action can only make the counts equal, e.g.
   * 3 actions with 2 handled, removeAction(false) gives 2 and 2 and state 1.
   */
  public void removeAction(boolean wasdone)
  {
    iActionCnt--;
    iDirtyFlags |= sFActionCount;
    if (wasdone)
    {
      iHandledActionCnt--;
      iDirtyFlags |= sFHandledActionCount;
    }
    if (iActionCnt == iHandledActionCnt && 
        getState() != 1 && getState() != 2)
    {
      setState((short) 1);
    }
  }
  /**
   * Example: 2 actions, 1 handled, state 0; the increment makes 2 equal 2 and the state becomes 1.
   */
  public void addHandledAction()
  {
    iHandledActionCnt++;
    iDirtyFlags |= sFHandledActionCount;
    if (iHandledActionCnt == iActionCnt &&
        getState() != 1 && getState() != 2)
    {
      setState((short) 1);
    }
  }
  /**
   * Any mismatch after the decrement reopens the milestone, clearing a confirmation date if it was
   * confirmed.
   */
  public void removeHandledAction()
  {
    iHandledActionCnt--;
    iDirtyFlags |= sFHandledActionCount;
    if (iHandledActionCnt != iActionCnt && getState() != 0)
    {
      setState((short) 0);
    }
  }
  
  public boolean isConfirmed()
  {
    return iState == 2;
  }
  private boolean IsDirty(int flag)
  {
    return (iDirtyFlags & flag) != 0;
  }
  /**
   * Callers reset this once the changes have been stored; until then every later GetColsToUpd
   * reports the same columns again.
   */
  void ClearDirtyFlags()
  {
    iDirtyFlags = 0;
  }
  
  /**
   * Returns column name to new value for each dirty field, or null when nothing is dirty, so a
   * caller can skip the update entirely.
   */
  public Hashtable GetColsToUpd()
  {
    Hashtable result = new Hashtable(5);
    
    if (IsDirty(sFName))
    {
      result.put(MS_TProxy.ColumnName((short) 1), iName);
    }
    if (IsDirty(sFJID))
      result.put(MS_TProxy.ColumnName((short) 2), iJID);
    if (IsDirty(sFJobName))
      result.put(MS_TProxy.ColumnName((short) 3), iJobName);
    if (IsDirty(sFOwner))
    {
      // The owner column stores the string from toString2, not the BG_TUserInfo object itself.
      result.put
        (MS_TProxy.ColumnName((short) 4), iOwner.toString2());
    }
    if (IsDirty(sFCreationDate))
      result.put(MS_TProxy.ColumnName((short) 5), iCreationDate);
    if (IsDirty(sFReminderDate))
    {
      // Hashtable rejects null values, so a cleared reminder date is sent as the BG_TAnyNull
      // marker to write a null into the column.
      if (iReminderDate == null)
      {
        result.put
          (MS_TProxy.ColumnName((short) 7), BG_TAnyNull.sInstance);
      }
      else
      {
        result.put
          (MS_TProxy.ColumnName((short) 7), iReminderDate);
      }
    }
    if (IsDirty(sFReminderState))
    {
      result.put
        (MS_TProxy.ColumnName((short) 8), 
         new Short(iReminderState));
    }
    if (IsDirty(sFDueDate))
      result.put(MS_TProxy.ColumnName((short) 6), iDueDate);
    if (IsDirty(sFDescription))
      result.put(MS_TProxy.ColumnName((short) 9), iDescription);
    if (IsDirty(sFState))
      result.put
        (MS_TProxy.ColumnName((short) 10), new Short(iState));
    if (IsDirty(sFActionCount))
      result.put
        (MS_TProxy.ColumnName((short) 11), new Integer(iActionCnt));
    if (IsDirty(sFHandledActionCount))
      result.put
        (MS_TProxy.ColumnName((short) 12), 
         new Integer(iHandledActionCnt));
    if (IsDirty(sFConfirmationDate))
    {
      if (iConfirmationDate == null)
      {
        result.put
          (MS_TProxy.ColumnName((short) 13), BG_TAnyNull.sInstance);
      }
      else
        result.put(MS_TProxy.ColumnName((short) 13), iConfirmationDate);
    }
    // An empty map becomes null, the signal that no update is needed.
    if (result.size() <= 0)
      result = null;
    return result;
  }
  

  /**
   * True when every action is handled; with no actions at all, 0 <= 0 also allows confirmation.
   */
  public boolean CanBeConfirmed()
  {
    int act = GetActionCount();
    int done = GetHandledActionCount();
    boolean result = false;
    
    if (act <= done)
      result = true;
    return result;
  }
  
  
  /**
   * The write order here is the read order in BG_UnPack; adding or moving a field means changing
   * both.
   */
  public final void BG_Pack(BG_IOutputStream out) throws IOException
  {
    out.WriteObject(iMSID);
    // The dirty bits travel with the data, so the receiving side can still ask GetColsToUpd for
    // the pending columns.
    out.PushBG_TInt32(iDirtyFlags);
    out.WriteObject(iName);
    out.WriteObject(iJID);
    out.WriteObject(iJobName);
    out.WriteObject(iOwner);
    out.WriteObject(iCreationDate);
    out.WriteObject(iDueDate);
    out.WriteObject(iReminderDate);
    // The short and int fields are boxed to Short and Integer here, which is what BG_UnPack tests
    // for.
    out.WriteObject(iReminderState);
    out.WriteObject(iDescription);
    out.WriteObject(iState);
    out.WriteObject(iActionCnt);
    out.WriteObject(iHandledActionCnt);
    out.WriteObject(iConfirmationDate);
  }
  
  /**
   * Each value is taken only if it has the expected type; otherwise the field keeps whatever it
   * held before unpacking.
   */
  public final void BG_UnPack(BG_IInputStream in) throws IOException
  {
    Object obj;

    obj = in.ReadObject();
    if (obj instanceof String)
      iMSID = (String) obj;
    iDirtyFlags = in.PullBG_TInt32();
    obj = in.ReadObject();
    if (obj instanceof String)
      iName = (String) obj;
    obj = in.ReadObject();
    if (obj instanceof String)
      iJID = (String) obj;
    obj = in.ReadObject();
    if (obj instanceof String)
      iJobName = (String) obj;
    obj = in.ReadObject();
    if (obj instanceof BG_TUserInfo)
      iOwner = (BG_TUserInfo) obj;
    obj = in.ReadObject();
    if (obj instanceof Date)
      iCreationDate = (Date) obj;
    obj = in.ReadObject();
    if (obj instanceof Date)
      iDueDate = (Date) obj;
    obj = in.ReadObject();
    if (obj instanceof Date)
      iReminderDate = (Date) obj;
    obj = in.ReadObject();
    if (obj instanceof Short)
      iReminderState = ((Short) obj).shortValue();
    obj = in.ReadObject();
    if (obj instanceof String)
      iDescription = (String) obj;
    obj = in.ReadObject();
    if (obj instanceof Short)
      iState = ((Short) obj).shortValue();
    obj = in.ReadObject();
    if (obj instanceof Integer)
      iActionCnt = ((Integer) obj).intValue();
    obj = in.ReadObject();
    if (obj instanceof Integer)
      iHandledActionCnt = ((Integer) obj).intValue();
    // Any exception reading or casting the last field is swallowed, leaving iConfirmationDate
    // unchanged, so a stream that ends after the handled count still unpacks.
    try
    {
      obj = in.ReadObject();
      iConfirmationDate = (Date) obj; 
    } catch (Throwable ignore) { }
  }
  
  
  // BG_IHumanReadable
  public void BG_WriteTo(PrintWriter writer) throws IOException
  {
    // Writes each field on its own indented line as "[ Label ] = value", in the same order as
    // BG_Pack.
    BG_THumanReadableOutputStream out =
      new BG_THumanReadableOutputStream(writer);
    String ind = out.IndentString();
    
    out.WriteRawln("");
    out.WriteRaw(ind);
    out.WriteRaw("[ MSID ] = ");
    out.WriteObject(iMSID);
    out.WriteRaw(ind);
    out.WriteRaw("[ DirtyFlags ] = ");
    out.WriteObject(new Integer(iDirtyFlags));
    out.WriteRaw(ind);
    out.WriteRaw("[ Name ] = ");
    out.WriteObject(iName);
    out.WriteRaw(ind);
    out.WriteRaw("[ JID ] = ");
    out.WriteObject(iJID);
    out.WriteRaw(ind);
    out.WriteRaw("[ JobName ] = ");
    out.WriteObject(iJobName);
    out.WriteRaw(ind);
    out.WriteRaw("[ Owner ] = ");
    out.WriteObject(iOwner);
    out.WriteRaw(ind);
    out.WriteRaw("[ CreationDate ] = ");
    out.WriteObject(iCreationDate);
    out.WriteRaw(ind);
    out.WriteRaw("[ DueDate ] = ");
    out.WriteObject(iDueDate);
    out.WriteRaw(ind);
    out.WriteRaw("[ ReminderDate ] = ");
    out.WriteObject(iReminderDate);
    out.WriteRaw(ind);
    out.WriteRaw("[ ReminderState ] = ");
    out.WriteObject(new Short(iReminderState));
    out.WriteRaw(ind);
    out.WriteRaw("[ Description ] = ");
    out.WriteObject(iDescription);
    out.WriteRaw(ind);
    out.WriteRaw("[ State ] = ");
    out.WriteObject(new Short(iState));
    out.WriteRaw(ind);
    out.WriteRaw("[ ActionCnt ] = ");
    out.WriteObject(new Integer(iActionCnt));
    out.WriteRaw(ind);
    out.WriteRaw("[ HandledActionCnt ] = ");
    out.WriteObject(new Integer(iHandledActionCnt));
    out.WriteRaw(ind);
    out.WriteRaw("[ ConfirmationDate ] = ");
    out.WriteObject(iConfirmationDate);
  }

  // BG_IHumanReadable
  public void BG_ReadFrom(StreamTokenizer tokenizer)
   throws java.io.IOException, BG_EHRSyntaxError
  {
    BG_THumanReadableInputStream in = 
      new BG_THumanReadableInputStream(tokenizer);
  }
  
  
  /**
   * Debug text only; it is not the human-readable format and is not parsed back.
   */
  public String toString()
  {
    StringBuffer buf = new StringBuffer("MS:{\n");
    
    buf.append("\nMSID = " + iMSID);
    buf.append("\nName = " + iName);
    buf.append("\nJID  = " + iJID);
    buf.append("\nJobName  = " + iJobName);
    buf.append("\nOwner  = " + iOwner);
    buf.append("\nDueDate  = " + iDueDate);
    buf.append("\nReminderDate  = " + iReminderDate);
    buf.append("\nReminderState  = " + iReminderState);
    buf.append("\nState  = " + iState);
    buf.append("\nActionCount  = " + iActionCnt);
    buf.append("\nHandledActionCount  = " + iHandledActionCnt);
    buf.append("\nConfirmationDate  = " + iConfirmationDate);
    buf.append("\n}\n");
    return buf.toString();
  }
  
  // column lengths used to truncate string fields; negative means no limit
  static void SetLengths(int lengths[])
  {
    // The array is shared by every instance and kept by reference, so later setter calls truncate
    // with whatever it holds.
    MS_TWrapper.sLengths = lengths;
  }
  private static final String Truncate(String s, int max)
  {
    String result = s;
    
    // Cuts to the first max characters, e.g. max 5 turns "milestone" into "miles"; a null string
    // or negative max returns the input as it is.
    if (s != null && max >= 0 && s.length() >= max)
      result = s.substring(0, max);
    return result;
  }
}
