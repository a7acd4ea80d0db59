package com.ralletor.bg.core.server.ui.filter.filters;

import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_EWrongDataType;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TDialog;
import com.ralletor.bg.core.server.ui.filter.filtereditor.FE_TFilterModel;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

/**
 * Model class of the date control (note: we use the name Date for the control, but internally it is called DA).
 * 
 */
public class FV_TDAModel extends FE_TFilterModel {

  /**
   * Name of the date filter
   */
  public static String sName = "Date";

  /**
   * Constants that indicate the type of filter
   */
  protected final static byte sNOFILTER = 0;
  /**
   * Type codes are compared by value only; 2 is not used by any setter, and a value not listed
   * here makes IsValueFiltered reject every date.
   */
  protected final static byte sBETWEEN = 1;
  protected final static byte sMONTHS = 3;
  protected final static byte sDAYS = 4;
  protected final static byte sHOURS = 5;
  protected final static byte sMINUTES = 6;

  /**
   * Instancevariables that contain the current settings of the filter
   */
  private byte iType = sNOFILTER;
  /**
   * For BETWEEN both hold Dates (from, to); for the "since" types iData1 holds an Integer count
   * and iData2 is null.
   */
  private Object iData1 = null;
  private Object iData2 = null;

  /**
   * Constructor : calls the super constructor with sName as parameter
   */
  public FV_TDAModel(){
    super(sName);
  }

  /**
   * Constructor
   * @param aName the name of the filter
   */
  public FV_TDAModel(String aName){
    super(aName);
  }

  /**
   * No implementation needed
   */
  public void RefreshSelectionData(Object aData) throws FE_EWrongDataType{
  }

  /**
   * Make the filter a NoFilter
   */
  void SetNoFilter(){
    iType = sNOFILTER;
  }

  /**
   * Set the filter to a between amount filter
   * @param aData1
   * @param aData2
   */
  void SetBetween(Date aData1,Date aData2){
    FE_TDialog.Debug("FV_TDAModel - SetBetween " + aData1 + " and " + aData2);
    // The bounds are not ordered or checked here; a from later than to lets no date pass.
    iType = sBETWEEN;
    iData1 = aData1;
    iData2 = aData2;
  }

  /**
   * Set the filter to accept dates within the last aData minutes
   */
  void SetSinceMinutes(Integer aData){
    FE_TDialog.Debug("FV_TDAModel - Set since " + aData + " minutes");
    iType = sMINUTES;
    iData1 = aData;
    iData2 = null;
  }

  /**
   * Set the filter to accept dates within the last aData hours
   */
  void SetSinceHours(Integer aData){
    FE_TDialog.Debug("FV_TDAModel - Set since " + aData + " hours");
    iType = sHOURS;
    iData1 = aData;
    iData2 = null;
  }

  /**
   * Set the filter to accept dates within the last aData days
   */
  void SetSinceDays(Integer aData){
    FE_TDialog.Debug("FV_TDAModel - Set since " + aData + " days");
    iType = sDAYS;
    iData1 = aData;
    iData2 = null;
  }

  /**
   * Set the filter to accept dates within the last aData months
   */
  void SetSinceMonths(Integer aData){
    FE_TDialog.Debug("FV_TDAModel - Set since " + aData + " months");
    iType = sMONTHS;
    iData1 = aData;
    iData2 = null;
  }

  /**
   * Get the 1st parameter of the filter
   * @return the 1st parameter of the filter
   */
  protected Object GetData1(){
    return iData1;
  }

  /**
   * Get the 2nd parameter of the filter
   * @return the 2nd parameter of the filter
   */
  protected Object GetData2(){
    return iData2;
  }

  /**
   * Get the type of the filter
   * @return the type of the filter
   */
  protected byte GetType(){
    return iType;
  }

  /**
   * Method that tests if value aData passes the filter
   * @param aData the value to be tested
   * @return <code>true</code> for NoFilter, <code>false</code> if aData is not a <code>Date</code>
   */
  public boolean IsValueFiltered(Object aData) {
    // Anything that is not a Date, including null, fails every filter, even NOFILTER.
    if (aData instanceof Date) {
      Date d = (Date)aData;
      if (iType == sNOFILTER)
        return true;
      if (iType == sBETWEEN) {
        // Both bounds are exclusive: a date equal to From or To does not pass.
        if ((d.after((Date)iData1)) && (d.before((Date)iData2)))
          return true;
        else
          return false;
      }
      if (iType == sDAYS) {
        int nrOfDays = ((Integer)iData1).intValue();
        // The cutoff is taken from the current clock on each call, so a date that passes now drops
        // out as time goes on.
        Calendar calendarInts = Calendar.getInstance();
        // Calendar.DATE steps calendar days, so across a daylight-saving change one day can be 23
        // or 25 hours, unlike the fixed 24 hours used in GetDBFilter.
        calendarInts.add(Calendar.DATE,-nrOfDays);
        Date sinceD = calendarInts.getTime();
        // Strictly later than the cutoff; a date exactly on it is rejected.
        if (d.getTime() > sinceD.getTime())
          return true;
        else
          return false;
      }
      if (iType == sMONTHS) {
        int nrOfMonths = ((Integer)iData1).intValue();
        Calendar calendarInts = Calendar.getInstance();
        // Month steps follow the calendar, e.g. one month back from March 31 gives the last day of
        // February.
        calendarInts.add(Calendar.MONTH,-nrOfMonths);
        Date sinceD = calendarInts.getTime();
        if (d.getTime() > sinceD.getTime())
          return true;
        else
          return false;
      }
      if (iType == sHOURS) {
        int nrOfHours = ((Integer)iData1).intValue();
        Calendar calendarInts = Calendar.getInstance();
        calendarInts.add(Calendar.HOUR_OF_DAY,-nrOfHours);
        Date sinceD = calendarInts.getTime();
        if (d.getTime() > sinceD.getTime())
          return true;
        else
          return false;
      }
      if (iType == sMINUTES) {
        int nrOfMinutes = ((Integer)iData1).intValue();
        Calendar calendarInts = Calendar.getInstance();
        calendarInts.add(Calendar.MINUTE,-nrOfMinutes);
        Date sinceD = calendarInts.getTime();
        if (d.getTime() > sinceD.getTime())
          return true;
        else
          return false;
      }
    }

    return false;
  }

  /**
   * Set the filter.
   * Methods expects that the filter parameters are stored wrapped in a <code>Hashtable</code>.<BR>
   * In case of a Between filter, the aFilter <code>Hashtable</code> should be like this:<BR>
   * aFilter["Between"] --- a <code>Hashtable</code> with aFilter["Between"]["To"] and aFilter["Between"]["From"] containing the upper limit and lower limit <code>Date</code>s
   * <BR>In case of an SinceDays filter, the aFilter <code>Hashtable</code> should be
   * <BR>aFilter["Days"] --- the number of days for which the filter should be applied
   * @param aFilter the new filter
   * @see #SetBetween
   * @see #SetSinceDays
   * @throws FE_EWrongDataType when aFilter wasn't <code>null</code> and not a <code>Hashtable</code>
   */
  public void SetFilter(Object aFilter) throws FE_EWrongDataType {
    FE_TDialog.Debug("FV_TDAModel - SetFilter : " + aFilter);

    // just switch off the Filter
    if (aFilter == null)
      iType = sNOFILTER;
    else {
      // Only null or a Hashtable is accepted; nothing is changed before this check throws.
      if ((!(aFilter instanceof Hashtable))
         ) {
        throw new FE_EWrongDataType("filters.error.wrongdatatype",this.GetName());
      }

      Hashtable data = (Hashtable)aFilter;
      // Keys are tested in this order and only the first match is used. If none is present, the
      // previous settings stay and listeners are still notified.
      if (data.containsKey("Between")) {
        Hashtable between = (Hashtable)data.get("Between");
        SetBetween((Date)between.get("From"),(Date)between.get("To"));
      }
      else if (data.containsKey("Days")) {
        SetSinceDays((Integer)data.get("Days"));
      } 
      else if (data.containsKey("Months")) {
        SetSinceMonths((Integer)data.get("Months"));
      }
      else if (data.containsKey("Hours")) {
        SetSinceHours((Integer)data.get("Hours"));
      } 
      else if (data.containsKey("Minutes")) {
        SetSinceMinutes((Integer)data.get("Minutes"));
      }        

    }
    // Listeners are notified on every successful call, including a switch to no filter.
    fireFilterChange();
  }



  /**
   * Get the filter
   * @return a <code>Hashtable</code> with the filter
   * @see #SetFilter
   */
  public Object GetFilter(){
    FE_TDialog.Debug("FV_TDAModel - GetFilter");
    // if no filter --> no date filter --> return null
    if (iType == sNOFILTER)
      return null;

    // Builds the same key layout that SetFilter reads, so the result can be passed back to restore
    // these settings.
    Hashtable data = new Hashtable();
    
    // if between filter --> build hashtable & return it
    if (iType == sBETWEEN) {

      Hashtable hv = new Hashtable();
      hv.put("To",iData2);
      hv.put("From",iData1);
      data.put("Between", hv);
    }                        
    else if (iType == sDAYS) {
      data.put("Days", iData1);
    }
    else if (iType == sMONTHS) {
      data.put("Months", iData1);
    }
    else if (iType == sHOURS) {
      data.put("Hours", iData1);
    }
    else if (iType == sMINUTES) {
      data.put("Minutes", iData1);
    }
    
    
    FE_TDialog.Debug("FV_TDAModel - GetFilter : " + data);
    return data;
  }

  /**
   * Get the filter to be used when connected.
   * @return DB_TFilter the filter to be used when connected
   */
  public Object GetDBFilter(){
    FE_TDialog.Debug("FV_TDAModel - GetDBFilter ");
    DB_TFilter f = null;

    // if no filter --> no filter --> return null
    if (iType == sNOFILTER)
      return null;
      
    // if between filter --> build a filter on the date range
    if (iType == sBETWEEN) {
      Date from = (Date)iData1, to=(Date)iData2;
      Date l[] = {from, to};
      f = new DB_TFilter(this.GetName(),"BI",l);
    }                        
    else if (iType == sDAYS) {
      // longValue() comes first so the product is a long; 30 days is 30*86400000 = 2,592,000,000
      // ms, above Integer.MAX_VALUE. 1 day gives 86,400,000 ms.
      long nb = ((Integer)iData1).longValue()*24*60*60*1000;
      // Days, hours and minutes all become one millisecond span under "SMI".
      f = new DB_TFilter(this.GetName(),"SMI",new Long(nb));
    }
    else if (iType == sMONTHS) {
      // Months are sent as a count under "SMO" because their length varies and no fixed span fits.
      f = new DB_TFilter(this.GetName(),"SMO",iData1);
    }
    else if (iType == sHOURS) {
      // e.g. 3 hours gives 3*3,600,000 = 10,800,000 ms.
      long nb = ((Integer)iData1).longValue()*60*60*1000;
      f = new DB_TFilter(this.GetName(),"SMI",new Long(nb));
    }
    else if (iType == sMINUTES) {
      // e.g. 5 minutes gives 300,000 ms.
      long nb = ((Integer)iData1).longValue()*60*1000;
      f = new DB_TFilter(this.GetName(),"SMI",new Long(nb));
    }
    return f;
  }

  /**
   * No data needed for the selection, all settings are done in the custom dialog
   * @return <code>null</code>
   */
  public Object GetSelectionData(){
    return null;
  }

  /**
   * Creates a String from the filters settings
   * @return a <code>String</code> containing information about the filter
   */
  public String toString() {
    java.lang.StringBuffer wtr = new java.lang.StringBuffer();

    if (iType == sNOFILTER)
      wtr.append("No Filtering");
    else
      if (iType == sBETWEEN ) {
        wtr.append("Filter between ");
        wtr.append(iData1);
        wtr.append(" and ");
        wtr.append(iData2);
      }
      else
        if (iType == sHOURS ) {
          // The text shown for the "since" types is "Filter before N units".
          wtr.append("Filter before ");
          wtr.append(iData1);
          wtr.append(" hours");
        }
        else
          if (iType == sMINUTES ) {
            wtr.append("Filter before ");
            wtr.append(iData1);
            wtr.append(" minutes");
          }
          else
            if (iType == sDAYS ) {
              wtr.append("Filter before ");
              wtr.append(iData1);
              wtr.append(" days");
            }
            else
              if (iType == sMONTHS) {
                wtr.append("Filter before ");
                wtr.append(iData1);
                wtr.append(" months");
              }
    return wtr.toString();
  }
}
