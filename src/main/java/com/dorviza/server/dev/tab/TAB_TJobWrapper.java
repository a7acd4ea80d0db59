/*
 * Holds one cutting job as a table row. Values enter through setters, which compare old and new
 * values and set a bit in iDirtyFlags only on a real change; the static factory and the static
 * update method fill those setters from a string-keyed task map. getDirtyValues turns the set bits
 * into a map from column name to value, and the bits stay set until clearDirtyFlags is called.
 * Table code reads cells by TabJobCol constant or by numeric column index through sCache. BG_Pack
 * and BG_UnPack move every field in one fixed order, and BG_WriteTo prints the same fields as
 * labelled text.
 */
package com.dorviza.server.dev.tab;

import com.ralletor.bg.core.server.bgtypes.BG_EHRSyntaxError;
import com.ralletor.bg.core.server.bgtypes.BG_IHumanReadable;
import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.ui.general.scrolltable.BG_ICacheData;
import com.dorviza.server.dev.clt.DEV_IIF.TabJobCol;

import jakarta.xml.bind.DatatypeConverter;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StreamTokenizer;
import java.time.Duration;
import java.time.LocalTime;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TAB_TJobWrapper implements Cloneable, BG_IPackable, BG_IHumanReadable, BG_ICacheData
{

/**
 * Version tag that BG_Pack and BG_WriteTo write first and that BG_UnPack reads and discards first.
 * The literal 1 is autoboxed to a Short.
 */
private static final Short sVersion1 = 1;


// cache for mapping column id to enumeration

private static Map<Integer, TabJobCol> sCache;

/**
 * Builds sCache once, when the class loads. Key i maps to values()[i], so a key equals its
 * constant's ordinal: index 0 selects the first declared TabJobCol constant, and an index of
 * values().length or more finds no entry.
 */
static
{
  TabJobCol[] values = TabJobCol.values();
  // Sized to the number of constants, which is the number of entries added. The shown code only
  // reads the map after this block.
  HashMap<Integer, TabJobCol> myMap = new HashMap<Integer, TabJobCol>(
      values.length);
  for (int i = 0; i < values.length; i++)
  {
    myMap.put(i, values[i]);
  }
  // The synchronized wrapper makes each get in GetDataInColumn lock the map.
  sCache = Collections.synchronizedMap(myMap);
}

/**
 * Each dirty-flag constant is a distinct power of two, from 2^0 here up to 2^29 for
 * sFAmountRejected, thirty in all. Each setter ORs in its own bit and isDirty tests it with AND.
 * Only 2^30 is left below the int sign bit for another flag.
 */
private static final int sFId = 1;
private static final int sFTableName = 2;
private static final int sFSheetID = 4;
private static final int sFActive = 8;
private static final int sFName = 16;
private static final int sFEstimatedCuttingTime = 32;
private static final int sFCreationDate = 64;
private static final int sFStartDate = 128;
private static final int sFFinishDate = 256;
private static final int sFOperator = 512;
private static final int sFAmountProduced = 1024;
private static final int sFStatus = 2048;
private static final int sFCustomerID = 4096;
private static final int sFCustomerName = 8192;
private static final int sFProductID = 16384;
private static final int sFMediaX = 32768;
private static final int sFMediaY = 65536;
private static final int sFAmount = 131072;
private static final int sFCuttingProfile = 262144;
private static final int sFToolingPreset = 524288;
private static final int sFOptimisation = 1048576;
private static final int sFProductionSetup = 2097152;
private static final int sFJDF = 4194304;
private static final int sFCut = 8388608;
private static final int sFMapping = 16777216;
private static final int sFIDFields = 33554432;
private static final int sFEstimatedBeforeFirstCopy = 67108864;
private static final int sFEstimatedAfterLastCopy = 134217728;
private static final int sFActualCuttingTime = 268435456;
private static final int sFAmountRejected = 536870912;

/**
 * Bit set of the fields changed since construction or since the last clearDirtyFlags. For example,
 * after setName and setStatus with new values it holds 16 | 2048 = 2064. clone copies it, and
 * BG_UnPack leaves it as it was.
 */
private int iDirtyFlags = 0;
/**
 * Also serves as the row identity returned by GetUniqueID.
 */
private String iID;
private String iTableName;
private String iSheetID;
/**
 * Boxed Short, so it can be null. No method in this class sets it except setActive and BG_UnPack.
 */
private Short iActive;
private String iName;
/**
 * Seconds as worked out by the update method: either parsed from an hh:mm:ss string or taken as
 * the integer part of a numeric map value. The three other Integer time fields below are filled
 * the same way.
 */
private Integer iEstimatedCuttingTime;
/**
 * The three dates are kept as mutable Date objects, which is why clone copies each one rather than
 * sharing it.
 */
private Date iCreationDate;
private Date iStartDate;
private Date iFinishDate;
private String iOperator;
private Integer iAmountProduced;
private Integer iAmountRejected;
/**
 * Receives WAITING_FOR_VERIFICATION when the static factory finds no status in the map.
 */
private String iStatus;
private String iCustomerID;
private String iCustomerName;
private String iProductID;
/**
 * Media sizes are stored with their fractions, because the update method reads them with
 * doubleValue.
 */
private Double iMediaX;
private Double iMediaY;
private Integer iAmount;
private String iCuttingProfile;
private String iToolingPreset;
private String iOptimisation;
private String iProductionSetup;
private String iJDF;
private String iCut;
private String iMapping;
/**
 * Held as a read-only view made by Collections.unmodifiableList in setIDFields and BG_UnPack, so
 * callers of getIDFields cannot add or remove entries through it. The inner maps are not wrapped.
 */
private List<Map<String, Object>> iIDFields;
private Integer iEstimatedBeforeFirstCopy;
private Integer iEstimatedAfterLastCopy;
private Integer iActualCuttingTime;

/**
 * Starts with every field null and iDirtyFlags at 0, so getDirtyValues returns an empty map until
 * a setter changes something.
 */
public TAB_TJobWrapper()
{
}

public String getID()
{
  return iID;
}

/**
 * Like every setter here, it changes the field and sets its bit only when the new value differs
 * under the null-safe equals at the end of the class. Setting the same ID twice, or null when the
 * field is already null, leaves iDirtyFlags untouched. Once set, a bit stays set even if a later
 * call restores the original value.
 */
public void setID(String pID)
{
  if (!equals(iID, pID))
  {
    iID = pID;
    iDirtyFlags |= sFId;
  }
}

public String getTableName()
{
  return iTableName;
}

public void setTableName(String pTableName)
{
  if (!equals(iTableName, pTableName))
  {
    iTableName = pTableName;
    iDirtyFlags |= sFTableName;
  }
}

public String getSheetID()
{
  return iSheetID;
}

public void setSheetID(String pSheetID)
{
  if (!equals(iSheetID, pSheetID))
  {
    iSheetID = pSheetID;
    iDirtyFlags |= sFSheetID;
  }
}

public Short getActive()
{
  return iActive;
}

/**
 * Short.equals compares both type and value, so passing a Short of 1 while 1 is stored counts as
 * no change.
 */
public void setActive(Short pActive)
{
  if (!equals(iActive, pActive))
  {
    iActive = pActive;
    iDirtyFlags |= sFActive;
  }
}

public String getName()
{
  return iName;
}

public void setName(String pName)
{
  if (!equals(iName, pName))
  {
    iName = pName;
    iDirtyFlags |= sFName;
  }
}

public Integer getEstimatedCuttingTime()
{
  return iEstimatedCuttingTime;
}

public void setEstimatedCuttingTime(Integer pEstimatedCuttingTime)
{
  if (!equals(iEstimatedCuttingTime, pEstimatedCuttingTime))
  {
    iEstimatedCuttingTime = pEstimatedCuttingTime;
    iDirtyFlags |= sFEstimatedCuttingTime;
  }
}

public Date getCreationDate()
{
  return iCreationDate;
}

/**
 * Date.equals compares millisecond instants, so an equal but distinct Date is ignored. Otherwise
 * the caller's Date object itself is stored, not a copy.
 */
public void setCreationDate(Date pCreationDate)
{
  if (!equals(iCreationDate, pCreationDate))
  {
    iCreationDate = pCreationDate;
    iDirtyFlags |= sFCreationDate;
  }
}

public Date getStartDate()
{
  return iStartDate;
}

public void setStartDate(Date pStartDate)
{
  if (!equals(iStartDate, pStartDate))
  {
    iStartDate = pStartDate;
    iDirtyFlags |= sFStartDate;
  }
}

public Date getFinishDate()
{
  return iFinishDate;
}

public void setFinishDate(Date pFinishDate)
{
  if (!equals(iFinishDate, pFinishDate))
  {
    iFinishDate = pFinishDate;
    iDirtyFlags |= sFFinishDate;
  }
}

public String getOperator()
{
  return iOperator;
}

public void setOperator(String pOperator)
{
  if (!equals(iOperator, pOperator))
  {
    iOperator = pOperator;
    iDirtyFlags |= sFOperator;
  }
}

public Integer getAmountProduced()
{
  return iAmountProduced;
}

public void setAmountProduced(Integer pAmountProduced)
{
  if (!equals(iAmountProduced, pAmountProduced))
  {
    iAmountProduced = pAmountProduced;
    iDirtyFlags |= sFAmountProduced;
  }
}

public Integer getAmountRejected()
{
  return iAmountRejected;
}

public void setAmountRejected(Integer pAmountRejected)
{
  if (!equals(iAmountRejected, pAmountRejected))
  {
    iAmountRejected = pAmountRejected;
    iDirtyFlags |= sFAmountRejected;
  }
}

public String getStatus()
{
  return iStatus;
}

public void setStatus(String pStatus)
{
  if (!equals(iStatus, pStatus))
  {
    iStatus = pStatus;
    iDirtyFlags |= sFStatus;
  }
}

public String getCustomerID()
{
  return iCustomerID;
}

public void setCustomerID(String pCustomerID)
{
  if (!equals(iCustomerID, pCustomerID))
  {
    iCustomerID = pCustomerID;
    iDirtyFlags |= sFCustomerID;
  }
}

public String getCustomerName()
{
  return iCustomerName;
}

public void setCustomerName(String pCustomerName)
{
  if (!equals(iCustomerName, pCustomerName))
  {
    iCustomerName = pCustomerName;
    iDirtyFlags |= sFCustomerName;
  }
}

public String getProductID()
{
  return iProductID;
}

public void setProductID(String pProductID)
{
  if (!equals(iProductID, pProductID))
  {
    iProductID = pProductID;
    iDirtyFlags |= sFProductID;
  }
}

public Double getMediaX()
{
  return iMediaX;
}

/**
 * Double.equals treats NaN as equal to NaN but 0.0 as different from -0.0. Switching between the
 * two zeros therefore marks the field dirty.
 */
public void setMediaX(Double pMediaX)
{
  if (!equals(iMediaX, pMediaX))
  {
    iMediaX = pMediaX;
    iDirtyFlags |= sFMediaX;
  }
}

public Double getMediaY()
{
  return iMediaY;
}

public void setMediaY(Double pMediaY)
{
  if (!equals(iMediaY, pMediaY))
  {
    iMediaY = pMediaY;
    iDirtyFlags |= sFMediaY;
  }
}

public Integer getAmount()
{
  return iAmount;
}

public void setAmount(Integer pAmount)
{
  if (!equals(iAmount, pAmount))
  {
    iAmount = pAmount;
    iDirtyFlags |= sFAmount;
  }
}

public String getCuttingProfile()
{
  return iCuttingProfile;
}

public void setCuttingProfile(String pCuttingProfile)
{
  if (!equals(iCuttingProfile, pCuttingProfile))
  {
    iCuttingProfile = pCuttingProfile;
    iDirtyFlags |= sFCuttingProfile;
  }
}

public String getToolingPreset()
{
  return iToolingPreset;
}

public void setToolingPreset(String pToolingPreset)
{
  if (!equals(iToolingPreset, pToolingPreset))
  {
    iToolingPreset = pToolingPreset;
    iDirtyFlags |= sFToolingPreset;
  }
}

public String getOptimisation()
{
  return iOptimisation;
}

public void setOptimisation(String pOptimisation)
{
  if (!equals(iOptimisation, pOptimisation))
  {
    iOptimisation = pOptimisation;
    iDirtyFlags |= sFOptimisation;
  }
}

public String getProductionSetup()
{
  return iProductionSetup;
}

public void setProductionSetup(String pProductionSetup)
{
  if (!equals(iProductionSetup, pProductionSetup))
  {
    iProductionSetup = pProductionSetup;
    iDirtyFlags |= sFProductionSetup;
  }
}

public String getJDF()
{
  return iJDF;
}

public void setJDF(String pJDF)
{
  if (!equals(iJDF, pJDF))
  {
    iJDF = pJDF;
    iDirtyFlags |= sFJDF;
  }
}

public String getCut()
{
  return iCut;
}

public void setCut(String pCut)
{
  if (!equals(iCut, pCut))
  {
    iCut = pCut;
    iDirtyFlags |= sFCut;
  }
}

public String getMapping()
{
  return iMapping;
}

public void setMapping(String pMapping)
{
  if (!equals(iMapping, pMapping))
  {
    iMapping = pMapping;
    iDirtyFlags |= sFMapping;
  }
}

public List<Map<String, Object>> getIDFields()
{
  return iIDFields;
}

/**
 * The stored value is an unmodifiableList wrapper, and its equals compares elements with the
 * argument. Passing a list equal in content to the stored one is therefore treated as no change.
 */
public void setIDFields(List<Map<String, Object>> pIDFields)
{
  if (!equals(iIDFields, pIDFields))
  {
    iIDFields = pIDFields == null ? null
        : Collections.unmodifiableList(pIDFields);
    iDirtyFlags |= sFIDFields;
  }
}

public Integer getEstimatedBeforeFirstCopy()
{
  return iEstimatedBeforeFirstCopy;
}

public void setEstimatedBeforeFirstCopy(Integer pEstimatedBeforeFirstCopy)
{
  if (!equals(iEstimatedBeforeFirstCopy, pEstimatedBeforeFirstCopy))
  {
    iEstimatedBeforeFirstCopy = pEstimatedBeforeFirstCopy;
    iDirtyFlags |= sFEstimatedBeforeFirstCopy;
  }
}

public Integer getEstimatedAfterLastCopy()
{
  return iEstimatedAfterLastCopy;
}

public void setEstimatedAfterLastCopy(Integer pEstimatedAfterLastCopy)
{
  if (!equals(iEstimatedAfterLastCopy, pEstimatedAfterLastCopy))
  {
    iEstimatedAfterLastCopy = pEstimatedAfterLastCopy;
    iDirtyFlags |= sFEstimatedAfterLastCopy;
  }
}

public Integer getActualCuttingTime()
{
  return iActualCuttingTime;
}

public void setActualCuttingTime(Integer pActualCuttingTime)
{
  if (!equals(iActualCuttingTime, pActualCuttingTime))
  {
    iActualCuttingTime = pActualCuttingTime;
    iDirtyFlags |= sFActualCuttingTime;
  }
}

/**
 * Package-private; resets every bit, so getDirtyValues returns an empty map until a setter changes
 * a value again. The static factory calls it last, so a freshly built wrapper reports nothing
 * dirty.
 */
void clearDirtyFlags()
{
  iDirtyFlags = 0;
}

/**
 * A data object implements the clone method so that a client can create
 * multiple instances of a data object.
 */
@Override
public Object clone()
{
  TAB_TJobWrapper lCloneObject = null;
  try
  {
    // super.clone copies every field, including iDirtyFlags and the iIDFields reference, so the
    // copy shares the read-only list with this object. The three Date fields are then replaced by
    // copies; otherwise a change to a date through one object would show in both.
    lCloneObject = (TAB_TJobWrapper) super.clone();
    if (iCreationDate != null)
    {
      lCloneObject.iCreationDate = (Date) iCreationDate.clone();
    }
    if (iStartDate != null)
    {
      lCloneObject.iStartDate = (Date) iStartDate.clone();
    }
    if (iFinishDate != null)
    {
      lCloneObject.iFinishDate = (Date) iFinishDate.clone();
    }
  }
  catch (CloneNotSupportedException ex)
  {
  }
  // The class implements Cloneable, so super.clone does not throw here and a non-null copy is
  // returned.
  return lCloneObject;
}

/**
 * Returns a text listing of all fields, including the dirty flags.
 */
@Override
public String toString()
{
  // Lists fields in declaration order and, unlike BG_WriteTo, includes iDirtyFlags. Null fields
  // print as the word null.
  return "TAB_TJobWrapper" + " [" + "iDirtyFlags=" + iDirtyFlags + ", "
      + "iID=" + iID + ", " + "iTableName=" + iTableName + ", "
      + "iSheetID=" + iSheetID + ", " + "iActive=" + iActive + ", "
      + "iName=" + iName + ", " + "iEstimatedCuttingTime="
      + iEstimatedCuttingTime + ", " + "iCreationDate=" + iCreationDate
      + ", " + "iStartDate=" + iStartDate + ", " + "iFinishDate="
      + iFinishDate + ", " + "iOperator=" + iOperator + ", "
      + "iAmountProduced=" + iAmountProduced + ", " + "iAmountRejected="
      + iAmountRejected + ", " + "iStatus=" + iStatus + ", "
      + "iCustomerID=" + iCustomerID + ", " + "iCustomerName="
      + iCustomerName + ", " + "iProductID=" + iProductID + ", "
      + "iMediaX=" + iMediaX + ", " + "iMediaY=" + iMediaY + ", "
      + "iAmount=" + iAmount + ", " + "iCuttingProfile=" + iCuttingProfile
      + ", " + "iToolingPreset=" + iToolingPreset + ", " + "iOptimisation="
      + iOptimisation + ", " + "iProductionSetup=" + iProductionSetup + ", "
      + "iJDF=" + iJDF + ", " + "iCut=" + iCut + ", " + "iMapping="
      + iMapping + ", " + "iIDFields=" + iIDFields + ", "
      + "iEstimatedBeforeFirstCopy=" + iEstimatedBeforeFirstCopy + ", "
      + "iEstimatedAfterLastCopy=" + iEstimatedAfterLastCopy + ", "
      + "iActualCuttingTime=" + iActualCuttingTime + "]";
}

/**
 * Starts from an empty wrapper and runs the update method, so only keys found in the map become
 * non-null. A missing or null status then gets the default shown below.
 */
public static TAB_TJobWrapper createFromKongsbergTask(
    Map<String, Object> pKongsbergTask)
{
  final TAB_TJobWrapper create = new TAB_TJobWrapper();
  updateFromKongsbergTask(pKongsbergTask, create);
  // Status can still be null here if the map had no Status key or mapped it to null.
  if (create.getStatus() == null)
  { // set default status
    create.setStatus("WAITING_FOR_VERIFICATION");
  }

  // Clearing after the default is set means neither the mapped fields nor the default status show
  // up in getDirtyValues. A caller that needs them must read the getters or GetDataInColumn.
  create.clearDirtyFlags(); // because updateFromKongsbergTask() sets dirty
                            // flags
  return create;
}

/**
 * Copies recognised keys from the task map into the given wrapper through its setters, so only
 * values that really change are marked dirty. String keys are guarded by containsKey, so a key
 * present with a null value clears the field. Numeric keys are guarded by instanceof Number, so a
 * missing, null or non-numeric value leaves the field unchanged. A string key holding a non-String
 * value throws ClassCastException.
 */
@SuppressWarnings("unchecked")
public static void updateFromKongsbergTask(
    Map<String, Object> pKongsbergTask,
    TAB_TJobWrapper pInfosOnJob)
{
  if (pKongsbergTask.containsKey("ID"))
  {
    final String myJobID = (String) pKongsbergTask.get("ID");
    pInfosOnJob.setID(myJobID);
  }
  if (pKongsbergTask.containsKey("LayoutID"))
  {
    final String mySheetID = (String) pKongsbergTask.get("LayoutID");
    pInfosOnJob.setSheetID(mySheetID);
  }
  if (pKongsbergTask.containsKey("Name"))
  {
    final String myName = (String) pKongsbergTask.get("Name");
    pInfosOnJob.setName(myName);
  }
  // A nested ProductionTimes map takes priority. When it is a Map, the four time fields come only
  // from it and the top-level numeric keys are ignored, even if the nested map lacks some entries.
  if (pKongsbergTask.get("ProductionTimes") instanceof Map<?, ?>)
  {
    Map<String, Object> myProductionTimes = (Map<String, Object>) pKongsbergTask
        .get("ProductionTimes");
    final Object myEstimatedTimeAllCopies = myProductionTimes
        .get("EstimatedTimeAllCopies");
    if (myEstimatedTimeAllCopies instanceof String)
    {
      // Each time string is parsed as a clock time and measured from midnight, giving whole
      // seconds: for example, "01:30:15" gives 3600 + 1800 + 15 = 5415. LocalTime.parse accepts
      // hh:mm or hh:mm:ss with an optional fraction, which getSeconds drops. It throws
      // DateTimeParseException for 24 hours or more, or for any other form.
      Integer myEstimatedCuttingTime = (int) Duration.between(
          LocalTime.MIN,
          LocalTime.parse((String) myEstimatedTimeAllCopies)).getSeconds();
      pInfosOnJob.setEstimatedCuttingTime(myEstimatedCuttingTime);
    }
    final Object myTotalProductionTime = myProductionTimes
        .get("TotalProductionTime");
    if (myTotalProductionTime instanceof String)
    {
      // TotalProductionTime fills the actual cutting time, not an estimate.
      pInfosOnJob.setActualCuttingTime((int) Duration.between(
          LocalTime.MIN,
          LocalTime.parse((String) myTotalProductionTime)).getSeconds());
    }
    final Object myManualHandlingBeforeFirstCopy = myProductionTimes
        .get("ManualHandlingBeforeFirstCopy");
    if (myManualHandlingBeforeFirstCopy instanceof String)
    {
      // Manual handling before the first copy and after the last copy fill the two estimate
      // fields, using the same conversion to seconds.
      pInfosOnJob.setEstimatedBeforeFirstCopy((int) Duration.between(
          LocalTime.MIN,
          LocalTime.parse((String) myManualHandlingBeforeFirstCopy))
          .getSeconds());
    }
    final Object myManualHandlingAfterLastCopy = myProductionTimes
        .get("ManualHandlingAfterLastCopy");
    if (myManualHandlingAfterLastCopy instanceof String)
    {
      pInfosOnJob.setEstimatedAfterLastCopy((int) Duration.between(
          LocalTime.MIN,
          LocalTime.parse((String) myManualHandlingAfterLastCopy))
          .getSeconds());
    }
  } else
  { // use top level fields as fallback
    // Fallback path: numeric top-level values are taken as they stand. intValue truncates
    // fractions, so 90.9 becomes 90, and a Long above Integer.MAX_VALUE wraps to a different int.
    final Object myEstimatedCuttingTime = pKongsbergTask
        .get("EstimatedCuttingTime");
    if (myEstimatedCuttingTime instanceof Number)
    {
      final int myCuttingTime = ((Number) myEstimatedCuttingTime).intValue();
      pInfosOnJob.setEstimatedCuttingTime(myCuttingTime);
    }
    final Object myEstimatedBeforeFirstCopy = pKongsbergTask
        .get("EstimatedBeforeFirstCopy");
    if (myEstimatedBeforeFirstCopy instanceof Number)
    {
      final int myCuttingTime = ((Number) myEstimatedBeforeFirstCopy)
          .intValue();
      pInfosOnJob.setEstimatedBeforeFirstCopy(myCuttingTime);
    }
    final Object myEstimatedAfterLastCopy = pKongsbergTask
        .get("EstimatedAfterLastCopy");
    if (myEstimatedAfterLastCopy instanceof Number)
    {
      final int myCuttingTime = ((Number) myEstimatedAfterLastCopy).intValue();
      pInfosOnJob.setEstimatedAfterLastCopy(myCuttingTime);
    }
    final Object myActualCuttingTime = pKongsbergTask.get("ActualCuttingTime");
    if (myActualCuttingTime instanceof Number)
    {
      final int myCuttingTime = ((Number) myActualCuttingTime).intValue();
      pInfosOnJob.setActualCuttingTime(myCuttingTime);
    }
  }
  // Date strings are parsed by DatatypeConverter.parseDateTime as XML Schema dateTime values and
  // turned into a Date instant. A present key with a null value clears the date, and a malformed
  // string throws IllegalArgumentException.
  if (pKongsbergTask.containsKey("CreationDate"))
  {
    final String myCreationDateAsString = (String) pKongsbergTask
        .get("CreationDate");
    final Date myCreationDate = myCreationDateAsString == null ? null
        : DatatypeConverter.parseDateTime(myCreationDateAsString).getTime();
    pInfosOnJob.setCreationDate(myCreationDate);
  }
  if (pKongsbergTask.containsKey("StartDate"))
  {
    final String myStartDateAsString = (String) pKongsbergTask
        .get("StartDate");
    final Date myStartDate = myStartDateAsString == null ? null
        : DatatypeConverter.parseDateTime(myStartDateAsString).getTime();
    pInfosOnJob.setStartDate(myStartDate);
  }
  if (pKongsbergTask.containsKey("FinishDate"))
  {
    final String myFinishDateAsString = (String) pKongsbergTask
        .get("FinishDate");
    final Date myFinishDate = myFinishDateAsString == null ? null
        : DatatypeConverter.parseDateTime(myFinishDateAsString).getTime();
    pInfosOnJob.setFinishDate(myFinishDate);
  }
  if (pKongsbergTask.containsKey("Operator"))
  {
    final String myOperator = (String) pKongsbergTask.get("Operator");
    pInfosOnJob.setOperator(myOperator);
  }
  // Counts use the instanceof Number check, so an absent or null value never clears a count
  // already held.
  final Object myAmountProduced = pKongsbergTask.get("AmountProduced");
  if (myAmountProduced instanceof Number)
  {
    final int myProduced = ((Number) myAmountProduced).intValue();
    pInfosOnJob.setAmountProduced(myProduced);
  }
  final Object myAmountRejected = pKongsbergTask.get("AmountRejected");
  if (myAmountRejected instanceof Number)
  {
    final int myRejected = ((Number) myAmountRejected).intValue();
    pInfosOnJob.setAmountRejected(myRejected);
  }
  if (pKongsbergTask.containsKey("Status"))
  {
    final String myStatus = (String) pKongsbergTask.get("Status");
    pInfosOnJob.setStatus(myStatus);
  }
  // A Customer entry decides where both customer fields come from. If that key is present, the
  // flat CustomerID and CustomerOrganisationName keys are ignored, and if its value is not a Map,
  // neither field changes.
  if (pKongsbergTask.containsKey("Customer"))
  {
    final Object myCustomer = pKongsbergTask.get("Customer");
    if (myCustomer instanceof Map)
    {
      if (((Map<String, Object>) myCustomer).containsKey("CustomerId"))
      {
        final String myCustomerId = (String) ((Map<String, Object>) myCustomer)
            .get("CustomerId");
        pInfosOnJob.setCustomerID(myCustomerId);
      }
      if (((Map<String, Object>) myCustomer).containsKey("Name"))
      {
        final String myCustomerName = (String) ((Map<String, Object>) myCustomer)
            .get("Name");
        pInfosOnJob.setCustomerName(myCustomerName);
      }
    }
  } else
  {
    if (pKongsbergTask.containsKey("CustomerID"))
    {
      final String myCustomerID = (String) pKongsbergTask.get("CustomerID");
      pInfosOnJob.setCustomerID(myCustomerID);
    }
    if (pKongsbergTask.containsKey("CustomerOrganisationName"))
    {
      final String myCustomerName = (String) pKongsbergTask
          .get("CustomerOrganisationName");
      pInfosOnJob.setCustomerName(myCustomerName);
    }
  }
  if (pKongsbergTask.containsKey("ProductID"))
  {
    final String myProductID = (String) pKongsbergTask.get("ProductID");
    pInfosOnJob.setProductID(myProductID);
  }
  // Amount goes into iAmount, which getDirtyValues and GetDataInColumn expose as the Copies
  // column.
  final Object myAmount = pKongsbergTask.get("Amount");
  if (myAmount instanceof Number)
  {
    final int myAmount1 = ((Number) myAmount).intValue();
    pInfosOnJob.setAmount(myAmount1);
  }
  final Object myMediaX = pKongsbergTask.get("MediaX");
  if (myMediaX instanceof Number)
  {
    final double myX = ((Number) myMediaX).doubleValue();
    pInfosOnJob.setMediaX(myX);
  }
  final Object myMediaY = pKongsbergTask.get("MediaY");
  if (myMediaY instanceof Number)
  {
    final double myY = ((Number) myMediaY).doubleValue();
    pInfosOnJob.setMediaY(myY);
  }
  // Each of the next four settings has two possible keys, checked in order, so when both are
  // present the second (the Name key) wins: CuttingProfile "A" with CuttingProfileName "B" leaves
  // "B". Both setter calls run, so if the field already held "B", setting "A" first marks it dirty
  // even though it ends unchanged.
  if (pKongsbergTask.containsKey("CuttingProfile"))
  {
    final String myCuttingProfile = (String) pKongsbergTask
        .get("CuttingProfile");
    pInfosOnJob.setCuttingProfile(myCuttingProfile);
  }
  if (pKongsbergTask.containsKey("CuttingProfileName"))
  {
    final String myCuttingProfile = (String) pKongsbergTask
        .get("CuttingProfileName");
    pInfosOnJob.setCuttingProfile(myCuttingProfile);
  }
  if (pKongsbergTask.containsKey("ToolingPreset"))
  {
    final String myToolingPreset = (String) pKongsbergTask
        .get("ToolingPreset");
    pInfosOnJob.setToolingPreset(myToolingPreset);
  }
  if (pKongsbergTask.containsKey("ToolingPresetName"))
  {
    final String myToolingPreset = (String) pKongsbergTask
        .get("ToolingPresetName");
    pInfosOnJob.setToolingPreset(myToolingPreset);
  }
  if (pKongsbergTask.containsKey("Optimisation"))
  {
    final String myOptimisation = (String) pKongsbergTask.get("Optimisation");
    pInfosOnJob.setOptimisation(myOptimisation);
  }
  if (pKongsbergTask.containsKey("OptimisationPresetName"))
  {
    final String myOptimisation = (String) pKongsbergTask
        .get("OptimisationPresetName");
    pInfosOnJob.setOptimisation(myOptimisation);
  }
  if (pKongsbergTask.containsKey("ProductionSetup"))
  {
    final String myProductionSetup = (String) pKongsbergTask
        .get("ProductionSetup");
    pInfosOnJob.setProductionSetup(myProductionSetup);
  }
  if (pKongsbergTask.containsKey("ProductionPresetName"))
  {
    final String myProductionSetup = (String) pKongsbergTask
        .get("ProductionPresetName");
    pInfosOnJob.setProductionSetup(myProductionSetup);
  }
  if (pKongsbergTask.containsKey("Mapping"))
  {
    final String myMappingPreset = (String) pKongsbergTask.get("Mapping");
    pInfosOnJob.setMapping(myMappingPreset);
  }
  if (pKongsbergTask.containsKey("MappingPresetName"))
  {
    final String myMappingPreset = (String) pKongsbergTask
        .get("MappingPresetName");
    pInfosOnJob.setMapping(myMappingPreset);
  }
  // The value must be a List, or the cast throws ClassCastException. The unchecked cast does not
  // inspect the elements, so a wrong element type only fails later, when an element is used.
  if (pKongsbergTask.containsKey("IdentificationField"))
  {
    final List<Map<String, Object>> myIDFields = (List<Map<String, Object>>) pKongsbergTask
        .get("IdentificationField");
    pInfosOnJob.setIDFields(myIDFields);
  }
}

/**
 * Tests one bit. With iDirtyFlags at 2064, isDirty(sFName) is true (2064 & 16 = 16) and
 * isDirty(sFId) is false (2064 & 1 = 0).
 */
private boolean isDirty(int pFlag)
{
  return (iDirtyFlags & pFlag) != 0;
}

/**
 * Returns a new map holding only the fields whose bit is set, keyed by each TabJobCol constant's
 * toString. A field set to null appears as a key with a null value, which HashMap allows. Reading
 * does not clear the bits; clearDirtyFlags must be called separately.
 */
Map<String, Object> getDirtyValues()
{
  Map<String, Object> result = new HashMap<String, Object>();
  if (isDirty(sFId))
  {
    final Object field = iID;
    result.put(TabJobCol.ID.toString(), field);
  }
  if (isDirty(sFActive))
  {
    final Object field = iActive;
    result.put(TabJobCol.Active.toString(), field);
  }
  if (isDirty(sFTableName))
  {
    final Object field = iTableName;
    result.put(TabJobCol.TableName.toString(), field);
  }
  if (isDirty(sFSheetID))
  {
    final Object field = iSheetID;
    result.put(TabJobCol.SheetID.toString(), field);
  }
  if (isDirty(sFName))
  {
    final Object field = iName;
    result.put(TabJobCol.Name.toString(), field);
  }
  if (isDirty(sFEstimatedCuttingTime))
  {
    final Object field = iEstimatedCuttingTime;
    result.put(TabJobCol.EstimatedCuttingTime.toString(), field);
  }
  if (isDirty(sFEstimatedBeforeFirstCopy))
  {
    final Object field = iEstimatedBeforeFirstCopy;
    result.put(TabJobCol.EstimatedBeforeFirstCopy.toString(), field);
  }
  if (isDirty(sFEstimatedAfterLastCopy))
  {
    final Object field = iEstimatedAfterLastCopy;
    result.put(TabJobCol.EstimatedAfterLastCopy.toString(), field);
  }
  if (isDirty(sFActualCuttingTime))
  {
    final Object field = iActualCuttingTime;
    result.put(TabJobCol.ActualCuttingTime.toString(), field);
  }
  if (isDirty(sFCreationDate))
  {
    final Object field = iCreationDate;
    result.put(TabJobCol.CreationDate.toString(), field);
  }
  if (isDirty(sFStartDate))
  {
    final Object field = iStartDate;
    result.put(TabJobCol.StartDate.toString(), field);
  }
  if (isDirty(sFFinishDate))
  {
    final Object field = iFinishDate;
    result.put(TabJobCol.FinishDate.toString(), field);
  }
  if (isDirty(sFOperator))
  {
    final Object field = iOperator;
    result.put(TabJobCol.Operator.toString(), field);
  }
  if (isDirty(sFAmountProduced))
  {
    final Object field = iAmountProduced;
    // The key differs from the field name here and below: produced and rejected amounts go under
    // CopiesProduced and CopiesRejected, iProductID under Material, iAmount under Copies and
    // iMapping under MappingPreset.
    result.put(TabJobCol.CopiesProduced.toString(), field);
  }
  if (isDirty(sFAmountRejected))
  {
    final Object field = iAmountRejected;
    result.put(TabJobCol.CopiesRejected.toString(), field);
  }
  if (isDirty(sFStatus))
  {
    final Object field = iStatus;
    result.put(TabJobCol.Status.toString(), field);
  }
  if (isDirty(sFCustomerID))
  {
    final Object field = iCustomerID;
    result.put(TabJobCol.CustomerID.toString(), field);
  }
  if (isDirty(sFCustomerName))
  {
    final Object field = iCustomerName;
    result.put(TabJobCol.CustomerName.toString(), field);
  }
  if (isDirty(sFProductID))
  {
    final Object field = iProductID;
    result.put(TabJobCol.Material.toString(), field);
  }
  if (isDirty(sFAmount))
  {
    final Object field = iAmount;
    result.put(TabJobCol.Copies.toString(), field);
  }
  if (isDirty(sFMediaX))
  {
    final Object field = iMediaX;
    result.put(TabJobCol.MediaX.toString(), field);
  }
  if (isDirty(sFMediaY))
  {
    final Object field = iMediaY;
    result.put(TabJobCol.MediaY.toString(), field);
  }
  if (isDirty(sFCuttingProfile))
  {
    final Object field = iCuttingProfile;
    result.put(TabJobCol.CuttingProfile.toString(), field);
  }
  if (isDirty(sFToolingPreset))
  {
    final Object field = iToolingPreset;
    result.put(TabJobCol.ToolingPreset.toString(), field);
  }
  if (isDirty(sFOptimisation))
  {
    final Object field = iOptimisation;
    result.put(TabJobCol.Optimisation.toString(), field);
  }
  if (isDirty(sFProductionSetup))
  {
    final Object field = iProductionSetup;
    result.put(TabJobCol.ProductionSetup.toString(), field);
  }
  if (isDirty(sFJDF))
  {
    final Object field = iJDF;
    result.put(TabJobCol.JDF.toString(), field);
  }
  if (isDirty(sFCut))
  {
    final Object field = iCut;
    result.put(TabJobCol.Cut.toString(), field);
  }
  if (isDirty(sFMapping))
  {
    final Object field = iMapping;
    result.put(TabJobCol.MappingPreset.toString(), field);
  }
  if (isDirty(sFIDFields))
  {
    final Object field = iIDFields;
    result.put(TabJobCol.IDFields.toString(), field);
  }
  return result;
}

/**
 * Resolves a numeric column index through sCache to the constant at that position in
 * TabJobCol.values(), then delegates to the enum overload. For example, index 0 reads whatever
 * column is declared first.
 */
@Override
public Object GetDataInColumn(int pColumnIndex)
{
  // get enumeration for column id
  // then call real function

  TabJobCol e = sCache.get(pColumnIndex);
  // A negative index, or one past the last constant, has no cache entry, so the cell reads as
  // empty instead of throwing.
  if (e == null)
  {
    return null;
  }
  return GetDataInColumn(e);
}

/**
 * Maps each column constant to its field, using the same renamings as getDirtyValues. A constant
 * with no case returns null, and a null argument throws NullPointerException at the switch.
 */
public Object GetDataInColumn(TabJobCol pColumn)
{
  Object lObject = null;
  switch (pColumn)
  {
  case ID:
    lObject = iID;
    break;
  case Copies:
    lObject = iAmount;
    break;
  case Active:
    lObject = iActive;
    break;
  case CopiesProduced:
    lObject = iAmountProduced;
    break;
  case CopiesRejected:
    lObject = iAmountRejected;
    break;
  case CreationDate:
    lObject = iCreationDate;
    break;
  case CustomerID:
    lObject = iCustomerID;
    break;
  case CustomerName:
    lObject = iCustomerName;
    break;
  case Cut:
    lObject = iCut;
    break;
  case CuttingProfile:
    lObject = iCuttingProfile;
    break;
  case EstimatedCuttingTime:
    lObject = iEstimatedCuttingTime;
    break;
  case FinishDate:
    lObject = iFinishDate;
    break;
  case IDFields:
    lObject = iIDFields;
    break;
  case JDF:
    lObject = iJDF;
    break;
  case MappingPreset:
    lObject = iMapping;
    break;
  case MediaX:
    lObject = iMediaX;
    break;
  case MediaY:
    lObject = iMediaY;
    break;
  case Name:
    lObject = iName;
    break;
  case Operator:
    lObject = iOperator;
    break;
  case Optimisation:
    lObject = iOptimisation;
    break;
  case Material:
    lObject = iProductID;
    break;
  case ProductionSetup:
    lObject = iProductionSetup;
    break;
  case SheetID:
    lObject = iSheetID;
    break;
  case StartDate:
    lObject = iStartDate;
    break;
  case Status:
    lObject = iStatus;
    break;
  case TableName:
    lObject = iTableName;
    break;
  case ToolingPreset:
    lObject = iToolingPreset;
    break;
  case ActualCuttingTime:
    lObject = iActualCuttingTime;
    break;
  case EstimatedAfterLastCopy:
    lObject = iEstimatedAfterLastCopy;
    break;
  case EstimatedBeforeFirstCopy:
    lObject = iEstimatedBeforeFirstCopy;
    break;
  }
  return lObject;
}

/**
 * The job ID is the row identity, so it stays null until setID or BG_UnPack supplies one, and two
 * wrappers with the same ID report the same identity.
 */
@Override
public Object GetUniqueID()
{
  return iID;
}

/**
 * Writes a text representation of this object, one field per line, to the
 * given PrintWriter.
 *
 * @param pWriter
 *          a textual representation of the object is written to this
 *          <code>PrintWriter</code>.
 * @exception IOException
 *              occurs when the method cannot write.
 */
@Override
public void BG_WriteTo(PrintWriter pWriter) throws IOException
{
  // Writes each field as a labelled entry preceded by the stream's indent string. The order is the
  // same as BG_Pack, starting with the version, and the dirty flags are not written.
  BG_THumanReadableOutputStream lOutputStream = new BG_THumanReadableOutputStream(
      pWriter);

  String lIndString = lOutputStream.IndentString();
  // The leading empty raw line separates the first entry from anything the caller wrote before.
  lOutputStream.WriteRawln("");
  lOutputStream.WriteRaw(lIndString);
  lOutputStream.WriteRaw(" [ Version ] = ");
  lOutputStream.WriteObject(sVersion1);
  lOutputStream.WriteRaw(lIndString);
  lOutputStream.WriteRaw(" [ ID ] = ");
  lOutputStream.WriteObject(iID);
  lOutputStream.WriteRaw(lIndString);
  lOutputStream.WriteRaw(" [ TableName ] = ");
  lOutputStream.WriteObject(iTableName);
  lOutputStream.WriteRaw(lIndString);
  lOutputStream.WriteRaw(" [ SheetID ] = ");
  lOutputStream.WriteObject(iSheetID);
  lOutputStream.WriteRaw(lIndString);
  lOutputStream.WriteRaw(" [ Active ] = ");
  lOutputStream.WriteObject(iActive);
  lOutputStream.WriteRaw(lIndString);
  lOutputStream.WriteRaw(" [ Name ] = ");
  lOutputStream.WriteObject(iName);
  lOutputStream.WriteRaw(lIndString);
  lOutputStream.WriteRaw(" [ EstimatedCuttingTime ] = ");
  lOutputStream.WriteObject(iEstimatedCuttingTime);
  lOutputStream.WriteRaw(lIndString);
  lOutputStream.WriteRaw(" [ EstimatedBeforeFirstCopy ] = ");
  lOutputStream.WriteObject(iEstimatedBeforeFirstCopy);
  lOutputStream.WriteRaw(lIndString);
  lOutputStream.WriteRaw(" [ EstimatedAfterLastCopy ] = ");
  lOutputStream.WriteObject(iEstimatedAfterLastCopy);
  lOutputStream.WriteRaw(lIndString);
  lOutputStream.WriteRaw(" [ ActualCuttingTime ] = ");
  lOutputStream.WriteObject(iActualCuttingTime);
  lOutputStream.WriteRaw(lIndString);
  lOutputStream.WriteRaw(" [ CreationDate ] = ");
  lOutputStream.WriteObject(iCreationDate);
  lOutputStream.WriteRaw(lIndString);
  lOutputStream.WriteRaw(" [ StartDate ] = ");
  lOutputStream.WriteObject(iStartDate);
  lOutputStream.WriteRaw(lIndString);
  lOutputStream.WriteRaw(" [ FinishDate ] = ");
  lOutputStream.WriteObject(iFinishDate);
  lOutputStream.WriteRaw(lIndString);
  lOutputStream.WriteRaw(" [ Operator ] = ");
  lOutputStream.WriteObject(iOperator);
  lOutputStream.WriteRaw(lIndString);
  lOutputStream.WriteRaw(" [ AmountProduced ] = ");
  lOutputStream.WriteObject(iAmountProduced);
  lOutputStream.WriteRaw(lIndString);
  lOutputStream.WriteRaw(" [ AmountRejected ] = ");
  lOutputStream.WriteObject(iAmountRejected);
  lOutputStream.WriteRaw(lIndString);
  lOutputStream.WriteRaw(" [ Status ] = ");
  lOutputStream.WriteObject(iStatus);
  lOutputStream.WriteRaw(lIndString);
  lOutputStream.WriteRaw(" [ CustomerID ] = ");
  lOutputStream.WriteObject(iCustomerID);
  lOutputStream.WriteRaw(lIndString);
  lOutputStream.WriteRaw(" [ CustomerName ] = ");
  lOutputStream.WriteObject(iCustomerName);
  lOutputStream.WriteRaw(lIndString);
  lOutputStream.WriteRaw(" [ ProductID ] = ");
  lOutputStream.WriteObject(iProductID);
  lOutputStream.WriteRaw(lIndString);
  lOutputStream.WriteRaw(" [ MediaX ] = ");
  lOutputStream.WriteObject(iMediaX);
  lOutputStream.WriteRaw(lIndString);
  lOutputStream.WriteRaw(" [ MediaY ] = ");
  lOutputStream.WriteObject(iMediaY);
  lOutputStream.WriteRaw(lIndString);
  lOutputStream.WriteRaw(" [ Amount ] = ");
  lOutputStream.WriteObject(iAmount);
  lOutputStream.WriteRaw(lIndString);
  lOutputStream.WriteRaw(" [ CuttingProfile ] = ");
  lOutputStream.WriteObject(iCuttingProfile);
  lOutputStream.WriteRaw(lIndString);
  lOutputStream.WriteRaw(" [ ToolingPreset ] = ");
  lOutputStream.WriteObject(iToolingPreset);
  lOutputStream.WriteRaw(lIndString);
  lOutputStream.WriteRaw(" [ Optimisation ] = ");
  lOutputStream.WriteObject(iOptimisation);
  lOutputStream.WriteRaw(lIndString);
  lOutputStream.WriteRaw(" [ ProductionSetup ] = ");
  lOutputStream.WriteObject(iProductionSetup);
  lOutputStream.WriteRaw(lIndString);
  lOutputStream.WriteRaw(" [ JDF ] = ");
  lOutputStream.WriteObject(iJDF);
  lOutputStream.WriteRaw(lIndString);
  lOutputStream.WriteRaw(" [ Cut ] = ");
  lOutputStream.WriteObject(iCut);
  lOutputStream.WriteRaw(lIndString);
  lOutputStream.WriteRaw(" [ Mapping ] = ");
  lOutputStream.WriteObject(iMapping);
  lOutputStream.WriteRaw(lIndString);
  lOutputStream.WriteRaw(" [ IDFields ] = ");
  lOutputStream.WriteObject(iIDFields);
}

/**
 * Reading from a text representation is not supported; this does nothing.
 *
 * @param pTokenizer
 *          a tokenizer that holds the textual representation of the object.
 * @exception IOException
 *              occurs when the infrastructure cannot read from the given
 *              <code>StreamTokenizer</code>.
 * @exception BG_EHRSyntaxError
 *              indicates a syntax error in the textual representation.
 */
@Override
public void BG_ReadFrom(StreamTokenizer pTokenizer) throws IOException,
    BG_EHRSyntaxError
{
}

/**
 * Writes the version followed by all fields to the given BG_IOutputStream.
 * <p>
 * The field order must match the order read by <code>BG_UnPack</code>.
 *
 * @param pStream
 *          a BG_IOutputStream to which the data of this object is copied.
 * @exception IOException
 *              when the infrastructure cannot write to the given
 *              <code>BG_IOutputStream</code>.
 */
@Override
public void BG_Pack(BG_IOutputStream pStream)
    throws IOException
{
  // Writes thirty-one values, the version followed by thirty fields, with no field names, so
  // position alone identifies each value. Adding, removing or moving a field here needs the same
  // change in BG_UnPack, and the dirty flags are not part of the stream.
  pStream.WriteObject(sVersion1);
  pStream.WriteObject(iID);
  pStream.WriteObject(iTableName);
  pStream.WriteObject(iSheetID);
  pStream.WriteObject(iActive);
  pStream.WriteObject(iName);
  pStream.WriteObject(iEstimatedCuttingTime);
  pStream.WriteObject(iEstimatedBeforeFirstCopy);
  pStream.WriteObject(iEstimatedAfterLastCopy);
  pStream.WriteObject(iActualCuttingTime);
  pStream.WriteObject(iCreationDate);
  pStream.WriteObject(iStartDate);
  pStream.WriteObject(iFinishDate);
  pStream.WriteObject(iOperator);
  pStream.WriteObject(iAmountProduced);
  pStream.WriteObject(iAmountRejected);
  pStream.WriteObject(iStatus);
  pStream.WriteObject(iCustomerID);
  pStream.WriteObject(iCustomerName);
  pStream.WriteObject(iProductID);
  pStream.WriteObject(iMediaX);
  pStream.WriteObject(iMediaY);
  pStream.WriteObject(iAmount);
  pStream.WriteObject(iCuttingProfile);
  pStream.WriteObject(iToolingPreset);
  pStream.WriteObject(iOptimisation);
  pStream.WriteObject(iProductionSetup);
  pStream.WriteObject(iJDF);
  pStream.WriteObject(iCut);
  pStream.WriteObject(iMapping);
  pStream.WriteObject(iIDFields);
}

/**
 * Reads the version and all fields from the given BG_IInputStream, in the
 * order written by <code>BG_Pack</code>. The version is read but not used.
 *
 * @param pStream
 *          a BG_IInputStream from which the data must be retrieved and
 *          stored into this object.
 * @exception IOException
 *              when the infrastructure cannot read the given
 *              <code>BG_IInputStream</code>.
 */
@Override
public void BG_UnPack(BG_IInputStream pStream)
    throws IOException
{
  // The version is read only to keep positions aligned; nothing compares it with sVersion1.
  pStream.ReadObject();
  // Fields are assigned directly rather than through the setters, so unpacking marks nothing dirty
  // and leaves iDirtyFlags as it was. Each cast throws ClassCastException if the value at that
  // position has a different type.
  iID = (String) pStream.ReadObject();
  iTableName = (String) pStream.ReadObject();
  iSheetID = (String) pStream.ReadObject();
  iActive = (Short) pStream.ReadObject();
  iName = (String) pStream.ReadObject();
  iEstimatedCuttingTime = (Integer) pStream.ReadObject();
  iEstimatedBeforeFirstCopy = (Integer) pStream.ReadObject();
  iEstimatedAfterLastCopy = (Integer) pStream.ReadObject();
  iActualCuttingTime = (Integer) pStream.ReadObject();
  iCreationDate = (Date) pStream.ReadObject();
  iStartDate = (Date) pStream.ReadObject();
  iFinishDate = (Date) pStream.ReadObject();
  iOperator = (String) pStream.ReadObject();
  iAmountProduced = (Integer) pStream.ReadObject();
  iAmountRejected = (Integer) pStream.ReadObject();
  iStatus = (String) pStream.ReadObject();
  iCustomerID = (String) pStream.ReadObject();
  iCustomerName = (String) pStream.ReadObject();
  iProductID = (String) pStream.ReadObject();
  iMediaX = (Double) pStream.ReadObject();
  iMediaY = (Double) pStream.ReadObject();
  iAmount = (Integer) pStream.ReadObject();
  iCuttingProfile = (String) pStream.ReadObject();
  iToolingPreset = (String) pStream.ReadObject();
  iOptimisation = (String) pStream.ReadObject();
  iProductionSetup = (String) pStream.ReadObject();
  iJDF = (String) pStream.ReadObject();
  iCut = (String) pStream.ReadObject();
  iMapping = (String) pStream.ReadObject();
  @SuppressWarnings("unchecked")
  List<Map<String, Object>> myIDFields = (List<Map<String, Object>>) pStream
      .ReadObject();
  // Wrapped the same way setIDFields does, so getIDFields also returns a read-only view after
  // unpacking.
  iIDFields = myIDFields == null ? null
      : Collections.unmodifiableList(myIDFields);
}

/**
 * Null-safe comparison used by every setter: two nulls, or the same reference, count as equal.
 * Null against non-null is unequal in either order, and otherwise the stored value's equals
 * decides.
 */
private static boolean equals(Object o1, Object o2)
{
  return o1 == o2 || o1 != null && o1.equals(o2);
}

}
