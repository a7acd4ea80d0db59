package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.bgtypes.BG_TAnyNull;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.gen.Finder.Finder;
import com.ralletor.bg.core.server.ui.general.BGUtilities;
import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsModel;
import com.ralletor.bg.core.server.utl.UTL_TObjectCopier;

import java.awt.Color;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.FilteredImageSource;
import java.awt.image.MemoryImageSource;
import java.awt.image.RGBImageFilter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Model to keep data of options.
 */
public class TGC_TMastersModel extends TGF_TAbstractOptionsModel implements TGC_IMasterLayoutModel {
  private static final String sMastersKey = "Masters";
  private static final String sOrderKey = "Order";
  private static final String sOptionsKey = "Options";
  private static final String sInfoKey = "Info";
  private static final String sJobsKey = "Jobs";
  private static final String sColor = new String("Color").intern();

  static final String sNoCurrMaster = "-1";

  // Properties
  public static final String sMasterProperty = "Master";

  private static Image sDummyImage = null;

  // Resources
  protected String iDevice;
  private Hashtable iMasters;
  private Vector iMastersOrder;
  private String iCurrMasterName;
  private Hashtable iCurrMasterDesc;
  private Hashtable iCurrMasterOptions;
  private Vector iCurrJobOptions;
  private Hashtable iCurrInfOptions;

  private String[] iMasterNames;
  // maybe only keep current Master Layout
  private Hashtable iResubmit = new Hashtable(10);
  private Hashtable iMasterLayouts = new Hashtable(10);
  private int iUnit;

  // Per option: whether setOption(...) fires a property change event
  private java.util.Hashtable iFireEvent;
  private Vector iRipOptions = new Vector(5);
  private Hashtable iImageCache = new Hashtable(5);

  public TGC_TMastersModel() {
    this(1);
  }

  public TGC_TMastersModel(int aUnit) {
    SetUnit(aUnit);
  }

  /** Gets the device.
   * @return The device.
   */
  public final String getDevice() {
    return iDevice;
  }

  public boolean NeedInputSection() {
    return false;
  }

  public boolean IsOutputSectionDisabled() {
    return true;
  }

  /** Adds a Ripoption name.
   * Ripoptions will be directly set at the RIP process. The set is
   * read directly from the model and not from any master.
   *
   * @param aName Name of new rip option.
   */
  public void AddRipOptionName(String aName) {
    // Duplicate names are ignored.
    if (!iRipOptions.contains(aName)) {
      iRipOptions.addElement(aName);
    }
  }

  /** Gets the name of the current selected master.
   * After an update this is sNoCurrMaster unless a first master exists.
   *
   * @return The name of the current selected master.
   */
  public String getCurrMasterName() {
    return iCurrMasterName;
  }

  /** Gets an array of master names.
   * The array is rebuilt lazily after an update(...)
   *
   * @return Array with master names.
   */
  public final String[] getMasterNames() {
    if (iMasterNames == null) {
      if (iMasters == null) {
        return new String[0];
      }
      // Sized from iMasters but filled in the order of iMastersOrder, so the order must list
      // exactly the master names. With no masters an empty array is returned and not cached.
      iMasterNames = new String[iMasters.size()];
      int i = 0;
      for (Enumeration e = iMastersOrder.elements(); e.hasMoreElements();) {
        iMasterNames[i++] = (String) e.nextElement();
      }
    }
    return iMasterNames;
  }

  /** Sets the name of the current selected master.
   * calls setCurrMasterName(aName, true)
   *
   * @param aName Name of the master.
   */
  public final void setCurrMasterName(String aName) {
    setCurrMasterName(aName, true);
  }

  /** Gets the master name for a name index.
   * @param aIdx Master index.
   * @return Name of the master who is on the index aIdx.
   */
  final String getMasterName(int aIdx) {
    String lRetVal = null;
    if (iMasterNames == null) {
      // Fill master's names only one time
      getMasterNames();
    }

    // An index out of range, or names still null because no masters are loaded, yields null
    // instead of an exception.
    try {
      lRetVal = iMasterNames[aIdx];
    }
    catch (Throwable e) {
      lRetVal = null;
    }
    return lRetVal;
  }

  /** Sets the name of the current selected master.
   * If no masters are loaded, only the name is taken over.
   * A property change event is fired if aFireEvents is true.
   * @param aName Name of the master.
   * @param aFireEvents If true, fire a propperty change event.
   */
  private void setCurrMasterName(java.lang.String aName, boolean aFireEvents) {
    Object lOldVal = iCurrMasterName;
    iCurrMasterName = aName;
    if (iCurrMasterName == null) {
      iCurrMasterDesc = null;
      iCurrMasterOptions = null;
      iCurrJobOptions = null;
      iCurrInfOptions = null;
    }
    else {
      // Without loaded masters only the name is kept: the old tables stay and no event fires.
      if (iMasters == null) {
        return;
      }
      // aName must be a key of iMasters, otherwise the next line throws.
      iCurrMasterDesc = (Hashtable) iMasters.get(iCurrMasterName);
      // This is the master's own table, so setOption(...) writes straight into iMasters.
      iCurrMasterOptions = (Hashtable) iCurrMasterDesc.get(sOptionsKey);
      iCurrJobOptions = (Vector) UTL_TObjectCopier.Copy(iCurrMasterDesc.get(sJobsKey));
      iCurrInfOptions = (Hashtable) UTL_TObjectCopier.Copy(iCurrMasterDesc.get(sInfoKey));
    }
    if (aFireEvents) {
      firePropertyChange(sMasterProperty, lOldVal, iCurrMasterName);
    }
  }

  /** Update all resources.
   * This is the only place, where the masters options are set.
   * @overrides update in TGF_TAbstractOptionsModel
   */
  public void update() {
    // The wizard state could  changed
    iDevice = getOutputName();
    // Drop the cached names so getMasterNames() rebuilds them from the new order.
    iMasterNames = null;
    // Set directly, so no event fires. The current master's tables are only replaced when the
    // order is non-empty below.
    iCurrMasterName = sNoCurrMaster;

    // Evaluating of master options
    Hashtable lMOptions;
    lMOptions = getOptions();
    // getOptions() must contain a Masters table; the loop below dereferences it unchecked.
    iMasters = (Hashtable) lMOptions.get(sMastersKey);
    iMastersOrder = (Vector) lMOptions.get(sOrderKey);
    // At unique kev/name (aka masterfile) the resubmit flag is set to true
    // all other resources are clear
    iResubmit.clear();
    iMasterLayouts.clear();

    for (Enumeration e = iMasters.keys(); e.hasMoreElements();) {
      String lAKey = (String) e.nextElement();
      // Every loaded master starts with resubmit on.
      iResubmit.put(lAKey, true);
      // Create a array of Object, at the layouts
      iMasterLayouts.put(lAKey, new Object[2]);
    }
    if (iMastersOrder != null && iMastersOrder.size() > 0) {
      // No event during update; listeners only hear of a later setCurrMasterName(...).
      setCurrMasterName((String) iMastersOrder.elementAt(0), false);
    }
  }

  /** Starts the Rip process.
   * @overrides launch in TGF_TAbstractOptionsModel
   */
  public void launch() {
    // Masters not to be resubmitted are removed
    for (Enumeration e = iResubmit.keys(); e.hasMoreElements();) {
      String lAKey = (String) e.nextElement();

      // Values must be Booleans. Only masters explicitly set to false are removed from both the
      // table and the order.
      boolean lResubmit = ((Boolean) iResubmit.get(lAKey)).booleanValue();
      if (lResubmit == false) {
        iMasters.remove(lAKey);
        iMastersOrder.removeElement(lAKey);
      }
    }
    // Layout slots are recreated only in update(), which must run before the next layout query.
    // Clearing the image cache makes thumbnails load again.
    iMasterLayouts.clear();
    iImageCache.clear();
  }

  /** Gets the resubmit state of the master.
   * @param aMaster Master name
   * @return current resubmit state
   */
  public Boolean getResubmit(String aMaster) {
    return (Boolean) iResubmit.get(aMaster);
  }

  /** Sets the resubmit state of the master.
   * @param aMaster the name of the master
   * @param aVal New resubmit state
   */
  public void setResubmit(String aMaster, Boolean aVal) {
    iResubmit.put(aMaster, aVal);
  }

  /** Toggles the submit  state of the master.
   * If resubmit was true, it is toggled to false and vice versa.
   * @param aIdx Master index
   * @return Name of the master, or null if there is none at aIdx.
   */
  String ToggleResubmit(int aIdx) {
    String lRetVal = getMasterName(aIdx);
    if (lRetVal != null) {
      // put returns the previous state, so true becomes false and false becomes true. The master
      // needs an existing entry, as every master from update() has; otherwise unboxing null
      // throws.
      Boolean lOldVal = (Boolean) iResubmit.put(lRetVal, true);
      if (lOldVal) {
        iResubmit.put(lRetVal, false);
      }
    }
    return lRetVal;
  }

  /** Sets to fire event for an option after call method setOption(...).
   * By defaultthe option events are not fired.
   * @param aName Name of the option
   * @param aVal new state
   */
  public void setFireEvent(String aName, boolean aVal) {
    if (iFireEvent == null) {
      iFireEvent = new java.util.Hashtable(15);
    }
    Boolean lVal = aVal ? Boolean.TRUE : Boolean.FALSE;
    iFireEvent.put(aName, lVal);
  }

  /** Sets the option.
   * If the option is in the list with options to pass to RIP process,
   * the options are taken from the model directly.
   * @param aName Name of the option
   * @param aValue Value of the option
   * @return Oldvalue.
   * @overrides setOption in TGF_TAbstractOptionsModel
   */
  public Object setOption(String aName, Object aValue) {
    // Events fire only for names registered with setFireEvent(..., true); unknown names count as
    // false.
    Boolean lBValue = iFireEvent != null ? (Boolean) iFireEvent.get(aName) : Boolean.FALSE;
    Hashtable iOptions = iCurrMasterOptions;
    // Rip options go into the model's top-level options table, not into the current master.
    if (iRipOptions.contains(aName)) {
      iOptions = getOptions();
    }

    return setOption(iOptions, aName, aValue, lBValue == null ? false : lBValue.booleanValue());
  }

  /** Gets the option according to its name.
   * If the option is in the list with options to pass to RIP process,
   * the option is taken from the model directly.
   * @param aName Name of the option
   * @return The Option.
   * @overrides getOption in TGF_TAbstractOptionsModel
   */
  public Object getOption(String aName) {
    Object loRet = null;
    if (iRipOptions.contains(aName)) {
      loRet = getOptions().get(aName);
    }
    else if (iCurrMasterOptions != null) {
      loRet = iCurrMasterOptions.get(aName);
    }

    return loRet;
  }

  /** Gets the option according to its name.
   * @param aIdx Index of a Job
   * @param aName Name of the option
   * @return The job option.
   */
  public Object getJobOption(int aIdx, String aName) {
    Object loRet = null;
    // aIdx must not be negative; only the upper bound is checked.
    if (iCurrJobOptions != null && aIdx < iCurrJobOptions.size()) {
      loRet = ((Hashtable) iCurrJobOptions.elementAt(aIdx)).get(aName);
    }
    return loRet;
  }

  /** If value is not null it sets the value.
   * A property change event is fired if aFireEvents is true.
   * @param aTable The table with the options
   * @param aName Name of the option
   * @param aValue Value of the option
   * @param aFireEvents True, if a property change event should be fired.
   * @return The old value.
   */
  private Object setOption(Hashtable aTable, java.lang.String aName,
                           java.lang.Object aValue, boolean aFireEvents) {
    // Without current master options nothing is stored and null is returned.
    if (aTable == null) {
      return null;
    }
    // Hashtable rejects null values, so null is not stored. The current value is returned and no
    // event fires.
    if (aValue == null) {
      System.out.println("TGC_TMastersModel:setOption null for " + aName);
      return aTable.get(aName);
    }
    Object lRetVal = aTable.put(aName, aValue);
    if (aFireEvents) {
      firePropertyChange(aName, lRetVal, aValue);
    }
    return lRetVal;
  }

  // Management for the TMastersList
  /** Gets the list of Jobs.
   * It returns the list of Jobs for the current selected master.
   * @return List of jobs.
   */
  public Vector GetJobs() {
    return iCurrJobOptions;
  }

  /** Gets the Info.
   * It returns the Info for the current selected master.
   * @return Info
   */
  public Hashtable GetInfo() {
    return iCurrInfOptions;
  }

  /** @overrides GetOuterBoxSize in TGC_IMasterLayoutModel
   */
  public int[] GetOuterBoxSize() {
    int[] lRetVal = null;
    if (iCurrMasterName == null || sNoCurrMaster.equals(iCurrMasterName)) {
      return lRetVal;
    }

    // The current master needs a layout slot created by update().
    Object[] lCurrLayout = (Object[]) iMasterLayouts.get(iCurrMasterName);
    if (lCurrLayout[0] == null) {
      Hashtable lInfo = (Hashtable) iCurrMasterDesc.get(sInfoKey);
      int[] lSize = new int[4];
      lCurrLayout[0] = lSize;
      // The order is WidthM, HeightM, HSize, VSize, and all four Info values must be Integers.
      lSize[0] = ((Integer) lInfo.get("WidthM")).intValue();
      lSize[1] = ((Integer) lInfo.get("HeightM")).intValue();
      lSize[2] = ((Integer) lInfo.get("HSize")).intValue();
      lSize[3] = ((Integer) lInfo.get("VSize")).intValue();
      // It could possibly a manual made master file. First try
      // this option.
      if (lSize[2] <= 0 && lSize[3] <= 0) {
        lSize[2] = lSize[0];
        lSize[3] = lSize[1];
      }
      lRetVal = lSize;
    }
    else {
      lRetVal = (int[]) lCurrLayout[0];
    }
    return lRetVal;
  }

  /** @overrides GetNbrOfBoxes in TGC_IMasterLayoutModel
   */
  public int GetNbrOfBoxes() {
    if (iCurrMasterName == null || sNoCurrMaster.equals(iCurrMasterName)) {
      return 0;
    }

    Object[] lCurrLayout = (Object[]) iMasterLayouts.get(iCurrMasterName);
    if (lCurrLayout[1] == null) {
      lCurrLayout[1] = CalcBBJobs();
    }
    return ((TGC_TBB[])  lCurrLayout[1]).length;
  }

  /** Calculate new BB jobs.
   * This method list all job rectangles, and returns them
   * as accumulated job information.
   * @return The accumulated job information.
   */
  private TGC_TBB[] CalcBBJobs() {
    Vector lJobSet = (Vector)  iCurrMasterDesc.get(sJobsKey);
    // calculate new values for box jobs
    TGC_TBB[] lBoxes = new TGC_TBB[lJobSet.size()];
    StringBuffer lBuf = new StringBuffer(60);
    // Calculate job sizes in all units
    for (int f = 0; f < lJobSet.size(); f++) {
      Hashtable lAJob = (Hashtable) lJobSet.elementAt(f);
      String lJobName = (String) lAJob.get("JobName");
      // Cut the name at its first dot unless the dot is first: "poster.pdf" becomes "poster" and
      // ".pdf" stays.
      int lIdx = lJobName.indexOf('.');
      if (lIdx > 0) {
        lJobName = lJobName.substring(0, lIdx);
      }
      Integer lPag;
      BG_TUInt32 lUPag;

      String lStr;
      // Take over integer values for positioning data
      Vector lPageRange = (Vector) lAJob.get("PageRange");

      if (lPageRange != null) {
        // Modify lPageRange elements to String
        lUPag = (BG_TUInt32)  ( (Vector) lPageRange.elementAt(0)).elementAt(0);
        lStr = IntervalAsString(lPageRange);
      }
      else {
        // Without a PageRange the job must have an Integer Page.
        lPag = (Integer) lAJob.get("Page");
        lUPag = new BG_TUInt32(lPag.intValue());
        lStr = String.valueOf(lPag.intValue());
      }

      Vector lInk = (Vector) lAJob.get("Ink");
      lBuf.setLength(0);
      // Example label: poster(3-5,C+M).
      lBuf.append(lJobName).append("(").append(lStr).append(",").
          append(InkAsString(lInk)).append(")");
      // Full information is better than
      // no information.
      lStr = lBuf.toString();

      lBoxes[f] = new TGC_TBB(
          lStr,
          ((Integer) lAJob.get("HPos")).intValue(),
          ((Integer) lAJob.get("VPos")).intValue(),
          ((Integer) lAJob.get("Rotation")).intValue(),
          ((Integer) lAJob.get("HSize")).intValue(),
          ((Integer) lAJob.get("VSize")).intValue(),
          (Vector) lAJob.get("SelectArea"),
          ((Double) lAJob.get("HScale")).doubleValue(),
          ((Double) lAJob.get("VScale")).doubleValue());
      lBoxes[f].SetInks(lInk);
      lBoxes[f].SetURL((BG_TURL)lAJob.get("FileSpec"));
      // only page starts from 0, so substract 1 to preview
      lBoxes[f].SetPage(lUPag);

      String lId = (String)lAJob.get("MainTaskId");
      // Jobs whose MainTaskId starts with EXTRA_JOB get type "e"; all others keep "1".
      if (lId != null && lId.startsWith("EXTRA_JOB")) {
        lBoxes[f].SetJobType("e");
      }
    }
    return lBoxes;
  }

  /** @overrides GetBoxRect in TGC_IMasterLayoutModel
   */
  public int[] GetBoxRect(int aIdx) {
    // Slot 1 is filled only by GetNbrOfBoxes(), which must run first for the current master.
    Object[] lCurrLayout = (Object[]) iMasterLayouts.get(iCurrMasterName);
    return ((TGC_TBB[])  lCurrLayout[1])[aIdx].iLayout;
  }

  /** @overrides GetBoxInfo in TGC_IMasterLayoutModel
   */
  public String[] GetBoxInfo(int aIdx) {
    Object[] lCurrLayout = (Object[]) iMasterLayouts.get(iCurrMasterName);
    return ( (TGC_TBB[])  lCurrLayout[1])[aIdx].iDescription;
  }

  /** @overrides GetBoxImage in TGC_IMasterLayoutModel
   */
  public Image GetBoxImage(int aIdx) {
    Object[] lCurrLayout = (Object[]) iMasterLayouts.get(iCurrMasterName);
    return ( (TGC_TBB[])  lCurrLayout[1])[aIdx].GetImage();
  }

  /** @overrides GetUnit in TGC_IMasterLayoutModel
   */
  public int GetUnit() {
    return iUnit;
  }

  /** @overrides SetUnit in TGC_IMasterLayoutModel
   */
  public void SetUnit(int aUnit) {
    // Only the unit codes 0, 1 and 2 are known, others fall back to 0
    switch (aUnit) {
      case 0:
      case 1:
      case 2:
        iUnit = aUnit;
        break;
      default:
        iUnit = 0;
    }
  }

  /** Internal class for managing jobs and their positioning.
   */
  class TGC_TBB {
    String[] iDescription;
    int[] iLayout;

    private BG_TURL iUrl;
    private Vector iInks;
    private BG_TUInt32 iPag;
    private Image iImg = null;

    TGC_TBB(String aName, int aHPos, int aVPos, int aRot, int aHSize, int aVSize,
            Vector aSelectArea, double aHScale, double aVScale) {
      // iLayout holds HPos, VPos, rotation, width and height. Description entries 1 and 2 show
      // position and size through M72MM, 3 and 4 through M72Mil, and 5 and 6 unconverted; rotation
      // is never converted. Entry 7 is the job type, "1" or "e".
      iDescription = new String[8];
      iDescription[0] = aName;
      iLayout = new int [5];
      iLayout[0] = aHPos;
      iLayout[1] = aVPos;
      iLayout[2] = aRot;

      int[] lSelArea = null;
      if (aSelectArea != null) {
        lSelArea = new int[4];
        for (int k = 0; k < 4; k++) {
          // SelectArea must hold at least four BG_TUInt32 values.
          lSelArea[k] = ( (BG_TUInt32) aSelectArea.elementAt(k)).intValue();
        }
      }
      // Width uses SelectArea elements 1 and 3, height uses elements 0 and 2. A non-positive end
      // means up to the full size. With SelectArea (0,100,0,600) and HSize 800 the width is 500;
      // with element 3 at 0 it is 700.
      if (lSelArea != null) {
        if (lSelArea[3] > 0) {
          iLayout[3] = lSelArea[3] - lSelArea[1];
        }
        else {
          iLayout[3] = aHSize - lSelArea[1];
        }
      }
      else {
        iLayout[3] = aHSize;
      }
      // The compound assignment casts the double product back to int, truncating; width 333 with
      // HScale 0.5 gives 166.
      iLayout[3] *= aHScale;
      if (lSelArea != null) {
        if (lSelArea[2] > 0) {
          iLayout[4] = lSelArea[2] - lSelArea[0];
        }
        else {
          iLayout[4] = aVSize - lSelArea[0];
        }
      }
      else {
        iLayout[4] = aVSize;
      }
      iLayout[4] *= aVScale;
      // Calculate job sizes in all units

      iDescription[1] = new StringBuffer(40).append("(").
          append(M72MM(iLayout[0])).append(";").
          append(M72MM(iLayout[1])).append(";").
          append(iLayout[2]).append(")").toString();
      iDescription[2] = new StringBuffer(40).append("(").
          append(M72MM(iLayout[3])).append(";").
          append(M72MM(iLayout[4])).append(")").toString();

      iDescription[3] = new StringBuffer(40).append("(").
          append(M72Mil(iLayout[0])).append(";").
          append(M72Mil(iLayout[1])).append(";").
          append(iLayout[2]).append(")").toString();
      iDescription[4] = new StringBuffer(40).append("(").
          append(M72Mil(iLayout[3])).append(";").
          append(M72Mil(iLayout[4])).append(")").toString();

      iDescription[5] = new StringBuffer(40).append("(").
          append(iLayout[0]).append(";").
          append(iLayout[1]).append(";").
          append(iLayout[2]).append(")").toString();
      iDescription[6] = new StringBuffer(40).append("(").
          append(iLayout[3]).append(";").
          append(iLayout[4]).append(")").toString();
      // Current type of job (real job)
      iDescription[7] = "1";
    }

    /**
     * Both conversions use integer division and truncate toward zero: 254000 gives 1000 here and
     * 25 from M72MM.
     */
    private final int M72Mil(int v) {
      return v / 254;
    }

    private final int M72MM(int v) {
      return v / 10000;
    }

    private void SetJobType(String aVal) {
      iDescription[7] = aVal;
    }

    private void SetInks(Vector aVal) {
      iInks = aVal;
    }

    private void SetURL(BG_TURL aVal) {
      iUrl = aVal;
    }

    private void SetPage(BG_TUInt32 aVal) {
      int lVal = aVal.intValue();
      // Only positive pages are lowered, so 0 stays 0 and 3 becomes 2.
      if (lVal > 0) {
        lVal--;
      }
      iPag = new BG_TUInt32(lVal);
    }

    Image GetImage() {
      // The dummy image is stored before the lookup, so a box whose image can't be built keeps the
      // dummy and never retries. Single inks other than C, M, Y or K also keep it.
      if (iImg == null) {
        iImg = GetDummyImage();
        if (iUrl != null && iInks != null) {
          Image lImg = LookupImageFor(iUrl, iPag);
          if (lImg != null) {
            // With several inks the thumbnail is shown unfiltered.
            if (iInks.size() > 1) {
              // ToDo, look for the names in cluts
              iImg = lImg;
            }
            else {
              // A single-ink job needs a non-empty ink list whose first entry has a Color value;
              // an empty list or a missing color throws here.
              Hashtable lAInk = (Hashtable) iInks.elementAt(0);
              String lColor = (String) lAInk.get(sColor);
              if (lColor.equals("C")) {
                iImg = SepImg(lImg, Color.cyan);
              }
              else if (lColor.equals("M")) {
                iImg = SepImg(lImg, Color.magenta);
              }
              else if (lColor.equals("Y")) {
                iImg = SepImg(lImg, Color.yellow);
              }
              else if (lColor.equals("K")) {
                iImg = SepImg(lImg, Color.black);
              }
            }
          }
        }
      }
      return iImg;
    }
  } // of class TBB

  /** Loads the image on the first time.
   * It loads the images from the FileService.
   * The images are cached, if load is not possible, load is not tried.
   *
   * @param aUrl The url where the images are loaded.
   * @param aPage Page number of the job.
   * @return The cashed or loaded image.
   */
  private Image LookupImageFor(BG_TURL aUrl, BG_TUInt32 aPage) {
    // The cache key joins URL and page; page 2 gives the URL followed by "_:2".
    String lTempl = aUrl.toString() + "_:" + aPage.intValue();
    Object lImg = iImageCache.get(lTempl);
    Image lRetVal = null;
    // A failed load is cached as Boolean.FALSE, so the file server is asked at most once per URL
    // and page until launch() clears the cache.
    if (lImg == null) {
      lImg = Boolean.FALSE;
      try {
        System.out.println("Getting image data for :" + lTempl);
        Hashtable lRequest = new Hashtable(2);
        lRequest.put("Pages", BG_TAnyNull.sInstance);
        lRequest.put("Icon", aPage);
        lRequest = Finder.getFileServer().Query(aUrl, lRequest);
        if (lRequest.get("Icon") instanceof Vector) {
          // Only the first block of the returned icon list is used.
          Object lABlock = ( (Vector) lRequest.get("Icon")).elementAt(0);
          if (lABlock instanceof Hashtable) {
            lImg = BGUtilities.MakeImage((Hashtable) lABlock);
            if (lImg == null) {
              lImg = Boolean.FALSE;
            }
          }
        }
      }
      catch (Throwable e) {
        e.printStackTrace();
      }
      finally {
        // Runs after an exception too, so errors are cached as failures.
        iImageCache.put(lTempl, lImg);
      }
    }
    if (lImg instanceof Image) {
      lRetVal = (Image)lImg;
    }
    return lRetVal;
  }

  /**
   * Returns the dummy image
   */
  private static Image GetDummyImage() {
    if (sDummyImage == null) {
      int[] lData = new int[1];
      // Alpha 0 in the default ARGB model makes this 1x1 placeholder fully transparent.
      lData[0] = 0x00ffffff;
      MemoryImageSource lSource = new MemoryImageSource(1, 1, lData, 0, 1);
      sDummyImage = Toolkit.getDefaultToolkit().createImage(lSource);
    }
    return sDummyImage;
  }

  // Separation filter, needed for the thumbnails.
  private static Image SepImg(Image aImg, Color aColor) {
    Image lRetImage;
    ColorMaskFilter lF = new ColorMaskFilter(aColor);
    lRetImage = Toolkit.getDefaultToolkit().createImage(
        new FilteredImageSource(aImg.getSource(), lF));
    return lRetImage;
  }

  private static class ColorMaskFilter extends RGBImageFilter {
    Color iColor;

    ColorMaskFilter(Color aColor) {
      super();
      iColor = aColor;
      // Lets the filter run on the palette of indexed images instead of on every pixel. This is
      // valid because filterRGB ignores x and y.
      canFilterIndexColorModel = true;
    }

    /**
     * Converts a pixel to a gray level showing how much of the selected ink it holds. C, M and Y
     * are 255 minus R, G and B. K is their minimum and is taken out of each. Example: RGB
     * (51,102,204) gives C 204, M 153, Y 51 and K 51, leaving C 153, M 102, Y 0. So the cyan plate
     * pixel is gray 102 and the yellow one is white. Input alpha is dropped and the result is
     * always opaque.
     */
    public int filterRGB(int x, int y, int aRGB) {
      int lR = (aRGB & 0x00ff0000) >> 16;
      int lG = (aRGB & 0x0000ff00) >> 8;
      int lB = (aRGB & 0x000000ff);

      // Subtractive color 255-RGB = CMY
      int lC = 255 - lR;
      int lM = 255 - lG;
      int lY = 255 - lB;
      // Black coding is minimum of CMY values
      int lK = lC < lM ? lC : lM;
      lK = lY < lK ? lY : lK;
      lC -= lK;
      lM -= lK;
      lY -= lK;

      // Only the components of the specific derivation must be set
      if (iColor.equals(Color.cyan)) {
        lR = 255 - lC;
        lG = 255 - lC;
        lB = 255 - lC;
      }
      else if (iColor.equals(Color.magenta)) {
        lR = 255 - lM;
        lG = 255 - lM;
        lB = 255 - lM;
      }
      else if (iColor.equals(Color.yellow)) {
        lR = 255 - lY;
        lG = 255 - lY;
        lB = 255 - lY;
      }
      else if (iColor.equals(Color.black)) {
        lR = 255 - lK;
        lG = 255 - lK;
        lB = 255 - lK;
      }

      // Create value including alpha as a byte, R,G,B
      int lARGB = 0xff000000;
      // Color.white has 255 in each component, so these scalings leave the values unchanged.
      lR = lR * Color.white.getRed() / 255;
      lARGB |= lR << 16;
      lG = lG * Color.white.getGreen() / 255;
      lARGB |= lG << 8;
      lB = lB * Color.white.getBlue() / 255;
      lARGB |= lB;
      return lARGB;
    }
  } // of class ColorMaskFilter

  public static String InkAsString(Vector aInks) {
    int i;
    StringBuffer lBuf = new StringBuffer(100);
    Object lAITem;

    // Nested lists are joined with commas and single inks with plus. Other element types are
    // skipped but still count toward the separator. Ink lists [[C],[M,Y]] give "C,M+Y", and a
    // missing color appends "null".
    for (i = 0; i < aInks.size(); i++) {
      lAITem = aInks.elementAt(i);
      if (lAITem instanceof Vector) {
        if (i > 0) {
          // Not the first
          lBuf.append(",");
        }
        lBuf.append(InkAsString( (Vector) lAITem));
      }
      else if (lAITem instanceof Hashtable) {
        Hashtable lAInk = (Hashtable) lAITem;
        if (i > 0) {
          lBuf.append("+");
        }
        lBuf.append( (String) lAInk.get(sColor));
      }
    }
    return lBuf.toString();
  }

  private static String IntervalAsString(Vector aInterval) {
    // Each element is a start and end pair, and equal ends print once: [[1,1],[3,5]] gives
    // "1,3-5". Null or a malformed element gives "*".
    String lRetVal = "*";
    if (aInterval != null) {
      try {
        StringBuffer lBuf = new StringBuffer(40);
        for (int i = 0; i < aInterval.size(); i++) {
          if (i > 0) {
            lBuf.append(",");
          }
          Vector lA = (Vector) aInterval.elementAt(i);
          int s = ( (BG_TUInt32) lA.elementAt(0)).intValue();
          int e = ( (BG_TUInt32) lA.elementAt(1)).intValue();
          lBuf.append(String.valueOf(s));
          if (s != e) {
            lBuf.append("-");
            lBuf.append(String.valueOf(e));
          }
        }
        lRetVal = lBuf.toString();
      }
      catch (Throwable e) {
        e.printStackTrace();
      }
    }
    return lRetVal;
  }

} // of class TGC_TMastersModel
