package com.ralletor.bg.core.server.hotfolders.rules.pilotplugin.defaulthf;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TActions;
import com.ralletor.bg.core.server.ui.tgf.TGF_TApplication;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Objects;
import java.util.StringTokenizer;

/**
 * One hot-folder rule: file patterns mapped to a ticket, destination and flags. Every setter sets
 * the dirty flag.
 */
public class HF_TRuleWrapper implements Serializable
{
   String[] iFileTypes;

   AT_TTicket iTicket;

   String iTicketName;

   Object iDestination;

   TGF_TApplication iTaskType;

   Boolean iEnabled;

   Boolean iDirty = Boolean.FALSE;

   BG_TURL iHFURL;

   String iAnnotation = null;

   boolean iDeleteInput = false;

   private boolean iGroupedLaunching = false;

   public HF_TRuleWrapper(BG_TURL pHFURL, String[] pFileTypes)
   {
      iFileTypes = pFileTypes;
      iHFURL = pHFURL;
   }

   public HF_TRuleWrapper(BG_TURL pHFURL, String[] pFileTypes, Hashtable pRule)
   {
      iFileTypes = pFileTypes;
      iHFURL = pHFURL;
      // The setters called here mark the rule dirty, so a wrapper built from stored data starts
      // dirty.
      SetTicket((AT_TTicket) pRule.get("Ticket"));
      // A missing "Enabled" means TRUE, and a missing "DeleteInput" keeps false.
      // "GroupedLaunching" is true only for Boolean.TRUE.
      if (pRule.containsKey("Enabled"))
         iEnabled = (Boolean) (pRule.get("Enabled"));
      else
         iEnabled = Boolean.TRUE;
      if (pRule.containsKey("DeleteInput"))
         iDeleteInput = ((Boolean) pRule.get("DeleteInput")).booleanValue();
      iGroupedLaunching = Boolean.TRUE.equals(pRule.get("GroupedLaunching"));
      // A String destination is resolved relative to the hot folder. For example, "out" becomes
      // pHFURL.Child("out"). Any other non-URL type throws ClassCastException.
      Object url = pRule.get("Destination");
      if (url != null)
      {
         if (url instanceof BG_TURL)
            SetDestination((BG_TURL) url);
         else
            SetDestination(pHFURL.Child((String) url));
      }
      if (pRule.containsKey("Annotation"))
         SetAnnotation((String) pRule.get("Annotation"));
   }

   /**
    * The dirty flag is read and written under the wrapper's own lock.
    */
   public synchronized boolean isDirty()
   {
      return iDirty.booleanValue();
   }

   public synchronized void SetDirty(boolean pFlag)
   {
      if (pFlag)
         iDirty = Boolean.TRUE;
      else
         iDirty = Boolean.FALSE;
   }

   public BG_TURL GetHFURL()
   {
      return iHFURL;
   }

   public Boolean GetEnabled()
   {
      return iEnabled;
   }

   public void SetEnabled(Boolean pEnabled)
   {
      iEnabled = pEnabled;
      SetDirty(true);
   }

   public void SetDeleteInput(boolean pDeleteInput)
   {
      iDeleteInput = pDeleteInput;
      SetDirty(true);
   }

   public void SetGroupedLaunching(boolean pGroupedLaunching)
   {
      iGroupedLaunching = pGroupedLaunching;
      SetDirty(true);
   }

   public String GetAnnotation()
   {
      return iAnnotation;
   }

   public void SetAnnotation(String pAnnotation)
   {
      iAnnotation = pAnnotation;
      SetDirty(true);
   }

   /**
    * Return the destination hotfolder.
    * 
    * @return The destination hotfolder.
    */
   public Object GetDestination()
   {
      return iDestination;
   }

   /**
    * Set the destination hotfolder.
    * 
    * @param pDestination
    *           The destination hotfolder.
    */
   public void SetDestination(Object pDestination)
   {
      iDestination = pDestination;
      SetDirty(true);
   }

    /**
    * Return if the input files must be deleted after a successful execution.
    * 
    * @return <code>true</code> if the input files must be deleted, <code>false</code> otherwise.
    */
    public boolean GetDeleteInput()
    {
        return iDeleteInput;
    }
   public boolean GetGroupedLaunching()
   {
      return iGroupedLaunching;
   }

   /**
    * Return the file type where the rule applies to.
    * 
    * @return The file type where the rule applies to.
    */
   public String[] GetFileTypes()
   {
      return iFileTypes;
   }

   public void SetFileTypes(String[] pFileTypes)
   {
      iFileTypes = pFileTypes;
      SetDirty(true);
   }

   /**
    * Return the name of the ticket used.
    * 
    * @return The name of the ticket used.
    */
   public String GetTicketName()
   {
      return iTicketName;
   }

   public void SetTicketName(String pTicketName)
   {
      iTicketName = pTicketName;
      SetDirty(true);
   }

   /**
    * Return the type of the task (PS, PDF, ...).
    * 
    * @return The type of the task.
    */
   public TGF_TApplication GetTaskType()
   {
      return iTaskType;
   }

   public void SetTaskType(String pTaskType)
   {
      iTaskType = TGFS_TActions.GetApplication(pTaskType);
      SetDirty(true);
   }

   /**
    * Return the ticket associated with the rule.
    * 
    * @return The ticket.
    */
   public AT_TTicket GetTicket()
   {
      return iTicket;
   }

   public void SetTicket(AT_TTicket pTicket)
   {
      // With no ticket, the ticket name and task type are cleared. Otherwise both are taken from
      // the ticket.
      iTicket = pTicket;
      if (pTicket == null)
      {
         SetTicketName(null);
         SetTaskType(null);
      }
      else
      {
         SetTicketName(iTicket.ShortName());
         SetTaskType(pTicket.TaskName());
      }
      SetDirty(true);
   }

   /**
    * Return a string representation of the rule.
    * 
    * @return A string representation.
    */
   public String toString()
   {
      StringBuffer sb = new StringBuffer("HF_TRuleWrapper { FileType = ");
      for (int i = 0; i < iFileTypes.length; i++)
      {
         sb.append(iFileTypes[i]);
         sb.append(" ");
      }

      sb.append(";Destination = ");
      // URL destinations are printed with toString2; other destination values are appended as they
      // are.
      sb.append(iDestination instanceof BG_TURL ? ((BG_TURL) iDestination).toString2()
            : iDestination);

      sb.append(";Enabled = ");
      sb.append(iEnabled);

      sb.append(";Annotation = ");
      sb.append(iAnnotation);

      sb.append(";Ticket = ");
      sb.append(iTicketName);

      sb.append("}");

      return sb.toString();
   }

   /**
    * Compare two wrappers. This method compares the content of the two objects,
    * and not the identity of the objects.
    * 
    * @return <code>true</code> if <code>this</code> is equal to
    *         <code>pObject</code>, <code>false</code> otherwise.
    */
   public boolean equals(Object pObject)
   {
      // Only enabled state, destination, file types and ticket are compared. Annotation,
      // DeleteInput and GroupedLaunching are ignored. File types must match in the same order.
      HF_TRuleWrapper wrapper = null;
      if (pObject instanceof HF_TRuleWrapper == false)
         return false;

      wrapper = (HF_TRuleWrapper) pObject;
      if (wrapper.GetEnabled().equals(GetEnabled()) == false)
         return false;
      if (Objects.equals(wrapper.GetDestination(), GetDestination()) == false)
         return false;
      if (Arrays.equals(wrapper.GetFileTypes(), GetFileTypes()) == false)
         return false;
      if (wrapper.GetTicket() == null)
      {
         if (GetTicket() != null)
            return false;
      }
      else
      {
         if (wrapper.GetTicket().equals(GetTicket()) == false)
            return false;
      }

      return true;
   }

   /**
    * Transform a comma separated list of file types into a string[].
    * 
    * @param pString
    *           The comma separated list of file types.
    * @return The same list as in a string[].
    */
   private static String[] RetrieveFileTypes(String pString)
   {
      // Tokens are not trimmed, and empty tokens are dropped. For example, "*.ps, *.pdf,,x" gives
      // {"*.ps", " *.pdf", "x"}.
      StringTokenizer st = new StringTokenizer(pString, ",");
      String[] filetypes = new String[st.countTokens()];
      int index = 0;

      while (st.hasMoreTokens())
      {
         filetypes[index++] = st.nextToken();
      }

      return filetypes;
   }

   /**
    * Transform the wrapper to a hashtable. This method should only be used to
    * store the wrapper.
    * 
    * @return The wrapper as a hashtable.
    */
   Hashtable ToHashtable()
   {
      // File types are not stored, because DB2Array reads them from the map key. Hashtable rejects
      // null values, so Ticket, Enabled and Destination must be non-null here. Annotation is added
      // only when set.
      Hashtable table = new Hashtable();

      table.put("Ticket", GetTicket());
      table.put("Enabled", GetEnabled());
      table.put("Destination", GetDestination());
      table.put("DeleteInput", GetDeleteInput() ? Boolean.TRUE : Boolean.FALSE);
      table.put("GroupedLaunching", GetGroupedLaunching() ? Boolean.TRUE : Boolean.FALSE);
      if (GetAnnotation() != null)
         table.put("Annotation", GetAnnotation());

      return table;
   }

   /**
    * Each key is a comma-separated file-type list, and its value is that rule's table. A null or
    * empty config gives null, not an empty array. Rule order follows Hashtable iteration, not
    * insertion order.
    */
   static HF_TRuleWrapper[] DB2Array(BG_TURL pHFURL, Hashtable pConfig)
   {
      HF_TRuleWrapper[] wrappers;

      if (pConfig == null || pConfig.size() == 0)
         return null;
      wrappers = new HF_TRuleWrapper[pConfig.size()];
      int index = 0;
      Iterator iter = pConfig.keySet().iterator();
      while (iter.hasNext())
      {
         String ft = (String) iter.next();
         String[] fileTypes = RetrieveFileTypes(ft);
         Hashtable table = (Hashtable) pConfig.get(ft);
         wrappers[index++] = new HF_TRuleWrapper(pHFURL, fileTypes, table);
      }
      return wrappers;
   }
}
