package com.ralletor.bg.core.server.monitor.application.tmfilters;

import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.monitor.application.debug.TM_TDebug;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_EWrongDataType;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TFilterModel;

import java.util.Enumeration;
import java.util.Vector;


/**
 * Filter model holding the hosts whose tasks are shown. A null or empty list means no restriction.
 */
public class TM_THostModel extends FE_TFilterModel
{
  public static String sName = "Host";

  /**
   * Null and empty both mean no filter; GetFilter and GetDBFilter turn an empty list into null.
   */
  Vector iHosts = null;

  //---------------------------------------------------------------------------
  public TM_THostModel (String pFilterDisplayName)
  {
    super (pFilterDisplayName);
  }

  //---------------------------------------------------------------------------
  public void RefreshSelectionData (Object pSelectionData) throws FE_EWrongDataType
  {
    // notify the GUI that the selection data has changed
    fireDataChange();
  }

  //---------------------------------------------------------------------------
  /** Adds pHost to the hosts for which the tasks are filtered.
   @param pHost  The host for which the tasks must be filtered.
   */
  public void AddHost (String pHost)
  {
    TM_TDebug.print ("Filtering",2,"TM_THostModel - AddHost");

    // The list is created lazily on the first host. A host already present is not added twice.
    if (iHosts == null)
      iHosts = new Vector();

    if (!iHosts.contains (pHost))
      iHosts.addElement (pHost);
  }

  //---------------------------------------------------------------------------
  public void RemoveHost (String pHost)
  {
    TM_TDebug.print ("Filtering",2,"TM_THostModel - RemoveHost");

    // Removing from an absent list does nothing.
    if (iHosts == null)
      return;

    if (iHosts.contains (pHost))
      iHosts.removeElement (pHost);
  }

  //---------------------------------------------------------------------------
  /** Checks if pHost is filtered.
   @param pValue  the host to be checked.
   @return        <code>true</code>  if pHost is present in the list of hosts.
                                     Or if no filter has been set, <code>true</code> is returned, which means all tasks.
                  <code>false</code> if pHost is not present in the list of hosts.
   */
  public boolean IsValueFiltered (Object pValue)
  {
    // With no hosts chosen, every value passes, so all tasks are shown.
    if (iHosts == null || iHosts.isEmpty())
      return true;

    return (iHosts.contains (pValue));
  }

  //---------------------------------------------------------------------------
  /** Sets the modelvalue.
   This value is used to filter the tasks. No filter => default <code>null</code>. A filter must be a <code>Vector</code>.
   */
  public void SetFilter (Object pFilter) throws FE_EWrongDataType
  {
    TM_TDebug.print ("Filtering",2,"TM_THostModel - SetFilter " + pFilter);

    if (pFilter != null)
    {
      if (!(pFilter instanceof Vector))
        throw new FE_EWrongDataType ("filters.error.wrongdatatype", GetName());

      // The caller's Vector itself is kept, so later AddHost and RemoveHost calls change that same
      // object.
      iHosts = (Vector) pFilter;
    }
    else
      iHosts = null;

    fireFilterChange();
  }

  //---------------------------------------------------------------------------
  /** Gets the filter.
   @return the value for the filter or <code>null</code>. The returned filter should always be a non-empty <code>Vector</code>.
   */
  public Object GetFilter()
  {
    TM_TDebug.print ("Filtering",2,"TM_THostModel - GetFilter : iHosts = " + iHosts);

    // An empty list is reported as null, so callers see one value for "no filter".
    if (iHosts != null && iHosts.isEmpty())
      iHosts = null;

    return iHosts;
  }
  
  /**
   * returns the filter to be used by the dbloader
   */
   public Object GetDBFilter() {
    TM_TDebug.print ("Filtering",2,"TM_THostModel - GetDBFilter : iHosts = " + iHosts);
    DB_TFilter lFilter = null;
     
    // No hosts gives a null DB filter, which means no host restriction. Otherwise the hosts are
    // copied into an array, e.g. [a, b] becomes the condition name in (a, b).
    if (iHosts != null) {
      if (iHosts.isEmpty()) {
        iHosts = null;
      } else {
        Object[] lArray = new Object[iHosts.size()];
        iHosts.copyInto(lArray);
        lFilter = new DB_TFilter (GetName(), " in ", lArray); 
        
     }
    }

    return lFilter;
  }

  //---------------------------------------------------------------------------
  /** Gets the data (i.e. valid values) for the selection data of a filter element in the GUI.
   @return the selection data; This function will return either a <code>String[]</code> or a <code>Vector</code>
           of <code>Object</code>s, depending on the implementation.
  */
  public Object GetSelectionData()
  {
    TM_TDebug.print ("Filtering",2,"TM_THostModel - GetSelectionData()");

    try
    {
      // Any failure here, including a non-String host name, is caught below and yields an empty
      // array, so the panel shows no hosts rather than failing.
      Vector lHosts = Finder.getTaskMgrServer().GetHosts();      // this can throw an exception
      String lHostNames[] = new String[lHosts.size()];

      int lIndex = 0;

      for (Enumeration lEnum = lHosts.elements(); lEnum.hasMoreElements();)
        lHostNames[lIndex++] = (String) lEnum.nextElement();

      Sort (lHostNames);

      return lHostNames;
    }
    catch (java.lang.Throwable pE)
    {
      pE.printStackTrace();

      return new String[0];
    }
  }

}  // End of TM_THostModel
