/*
 * Splits one proof job ticket into merge-database entries, one per ink and page. Page bundles get
 * one per ink instead, and the merge path also makes one per copy. Split reads job options from
 * the ticket parameters, resolves the device, its data and split options, picks or creates a pool,
 * then creates every entry through the merge-database extension and logs each one via LogSplit.
 * The non-merge path creates a new pool. The merge path reuses a matching device pool and accepts
 * only registration N or STF. SimpleSizeCheck throws when the job cannot fit the device.
 */
package com.ralletor.bg.core.proof.merger;

import com.ralletor.bg.core.server.bgtypes.BG_TUInt16;
import com.ralletor.bg.core.server.bgtypes.BG_TUInt32;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.merger.MRG_ILogger;
import com.ralletor.bg.core.server.merger.MRG_IMergeDBExt;
import com.ralletor.bg.core.server.merger.MRG_ISplitter;
import com.ralletor.bg.core.server.merger.MRG_TBGMMergerServer;
import com.ralletor.bg.core.server.merger.MRG_TCFS;
import com.ralletor.bg.core.server.merger.MRG_TDevice;
import com.ralletor.bg.core.server.merger.MRG_TEntry;
import com.ralletor.bg.core.server.merger.MRG_TGenInputTicketValidator;
import com.ralletor.bg.core.server.merger.MRG_TPool;
import com.ralletor.bg.core.server.merger.MRG_TUtlMethods;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class MRG_TProofSplitter
  implements MRG_ISplitter
{
  /**
   * Shared by all instances. LogSplit fills it from the merger server when SetLogger was never
   * called.
   */
  private static MRG_ILogger sLogger = null;
  static void SetLogger(MRG_ILogger logger) { sLogger = logger; }
  /**
   * Keys into the ticket parameters and the device-data table.
   */
  private static final String sPageSelection = "PageSelection".intern();
  private static final String sInkSelection = "InkSelection".intern();
  private static final String sInksCMYKFirst = "InksCMYKFirst".intern();
  private static final String sSelectArea = "SelectArea".intern();
  private static final String sDeviceName = "DeviceName".intern();
  private static final String sVScale = "VScale".intern();
  private static final String sHScale = "HScale".intern();
  private static final String sVSize = "VSize".intern();
  private static final String sHSize = "HSize".intern();
  private static final String sTopMargin = "TopMargin".intern();
  private static final String sLeftMargin = "LeftMargin".intern();
  private static final String sBottomMargin = "BottomMargin".intern();
  private static final String sRightMargin = "RightMargin".intern();
  private static final String sRotate = "Rotate".intern();
  
  private static final String sMainJobName = "MainJobName".intern();
  private static final String sMainTaskId = "MainTaskId".intern();
  private static final String sMerge = "Merge".intern();
  private static final String sHoldInMergeDB = "HoldInMergeDB".intern();
  private static final String sHoldInRipQueue = "HoldInFRipQueue".intern();
  private static final String sMergePriority = "MergePriority".intern();
  private static final String sForceOutMergeDB = "ForceOutMergeDB".intern();
  private static final String sForceOutTimePeriod = "ForceOutTimePeriod".intern();
  private static final String sDeviceHSize = "DeviceHSize".intern();
  private static final String sDeviceVSize = "DeviceVSize".intern();
  private static final String sRegistration = "Registration".intern();
  
  private static final String sCopies = "Copies".intern();
  private static final String sPageBundle = "PageBundle".intern();
  private static final String sPageBundleExpansion = "PageBundleExpansion".intern();
  private static final String sDuplex = "Duplex".intern();
  private static final String sHideTechs = "HideTechs".intern();
  private static final String sOriginalLocation = "OriginalLocation".intern();
  
  private static final boolean sPoolInksOnSepFilms = false;
  
  private static final double sProofDistortion = 1.0D;
  
  public MRG_TProofSplitter() {}
  
  /**
   * Throws on a null ticket. HoldInFRipQueue, HoldInMergeDB, ForceOutMergeDB, Merge, Copies,
   * DeviceHSize and DeviceVSize must be present, or the casts and unboxing fail. RipPrio and
   * CipParameters are removed from the ticket's own parameter table as they are read, so a later
   * Split on the same ticket sees neither.
   */
  public MRG_TEntry[] Split(AT_TTicket ticket, MRG_IMergeDBExt ext)
    throws Exception
  {
    if (ticket == null) {
      throw new Exception("Split:null ticket");
    }
    Vector result = new Vector();
    Hashtable params = ticket.Parameters();
    String deviceName = (String)params.get(sDeviceName);
    
    boolean holdInFRipQueue = ((Boolean)params.get(sHoldInRipQueue)).booleanValue();
    
    boolean holdInMergeDB = ((Boolean)params.get(sHoldInMergeDB)).booleanValue();
    
    long expirationLimit = 0L;
    
    boolean forceOutMergeDB = ((Boolean)params.get(sForceOutMergeDB)).booleanValue();
    // Expiry is the current time plus ForceOutTimePeriod seconds; for example, 120 gives now plus
    // 120000 ms. Without the flag the limit stays 0.
    if (forceOutMergeDB) {
      int delta = ((BG_TUInt32)params.get(sForceOutTimePeriod)).intValue();
      expirationLimit = System.currentTimeMillis() + delta * 1000;
    }
    
    // RipPrio is folded into the merge priority string and counts as 0 when absent.
    Integer ripPrio = (Integer)params.remove("RipPrio");
    String mergePriosString = MRG_TEntry.AppPrios((String)params.get(sMergePriority), ripPrio != null ? 
      ripPrio.intValue() : 0);
    
    boolean merge = ((Boolean)params.get(sMerge)).booleanValue();
    Boolean hideTechs = (Boolean)params.get(sHideTechs);
    // An absent HideTechs keeps technical inks.
    boolean keepTechs = hideTechs == null ? true : !hideTechs.booleanValue();
    String registration = null;
    Object tmp = params.get(sRegistration);
    if ((tmp instanceof String)) { registration = (String)tmp;
    }
    // 1 when the device uses the merge DB algorithm and this job does not merge
    int newMerge = 0;
    // Any failure reading the device's configured algorithm, including a missing entry that makes
    // toString fail, falls back to 0.
    try {
      Object devAlgo = MRG_TCFS.GetCFSData("Devices/Instances/" + deviceName + "/MergeParameters/Algorithm");
      newMerge = ((devAlgo.toString().equals("com.ralletor.bg.core.server.merger.MRG_TMDBMergeAlgorithme")) && (!merge) ? 1 : 0);
    }
    catch (Exception ex) {
      newMerge = 0;
    }
    
    Vector selectArea = null;
    tmp = params.get(sSelectArea);
    if ((tmp instanceof Vector)) selectArea = (Vector)tmp;
    int copies = ((BG_TUInt16)params.get(sCopies)).intValue();
    
    BG_TURL input = ticket.Inputs().elementAt(0);
    
    String mainJobName = (String)params.get(sMainJobName);
    BG_TURL originalLocation = (BG_TURL)params.get(sOriginalLocation);
    BG_TURL output;
    try
    {
      // With an OriginalLocation, the output is that local folder joined to MainJobName with a
      // backslash. Without one, or if conversion throws, the output is the input URL itself.
      if (originalLocation != null) {
        String fin = originalLocation.LocalName(true);
        output = BG_TURL.LocalToBG_TURL(fin + "\\" + mainJobName);
      } else {
        output = input;
      }
    } catch (Exception e) { output = input; }
    String mainTaskId = (String)params.get(sMainTaskId);
    Object tmpBoolean = params.get(sPageBundle);
    // When absent, PageBundle and Duplex default to false and PageBundleExpansion to true.
    boolean pageBundling = tmpBoolean == null ? false : ((Boolean)tmpBoolean).booleanValue();
    tmpBoolean = params.get(sPageBundleExpansion);
    boolean pageBundleUnpacking = tmpBoolean == null ? true : ((Boolean)tmpBoolean).booleanValue();
    tmpBoolean = params.get(sDuplex);
    boolean duplex = tmpBoolean == null ? false : ((Boolean)tmpBoolean).booleanValue();
    Object cipParameters = params.remove("CipParameters");
    tmp = params.get(sPageSelection);
    // Any string PageSelection means all pages computed from the input. Otherwise the Vector
    // becomes inclusive [first, last] page ranges, which the loops below walk with <=.
    int[][] pages = tmp instanceof String ? MRG_TUtlMethods.CalculatePages(input) : 
      MRG_TUtlMethods.Vect2intMatrix((Vector)tmp);
    MRG_TDevice device = ext.GetDevice(deviceName);
    if (device == null) device = ext.CreateDevice(deviceName);
    String vrssion = MRG_TUtlMethods.TicketVersionAsString(ticket);
    
    Hashtable deviceData = MRG_TGenInputTicketValidator.GetInstance().GetFlavorSpecificEntries(ticket);
    
    Hashtable splitOptions = device.SplitOptions(deviceData, vrssion);
    // jobSize[0] and [1] are passed to every entry and compared against the device width and
    // height. [2] decides rotatability, and [3] through [8] are sizes and margins copied into
    // deviceData.
    int[] jobSize = MRG_TUtlMethods.CalculateJobSize(ticket);
    boolean rotatable = jobSize[2] >= 1;
    deviceData.put(sHSize, new Integer(jobSize[3]));
    deviceData.put(sVSize, new Integer(jobSize[4]));
    deviceData.put(sTopMargin, new Integer(jobSize[5]));
    deviceData.put(sLeftMargin, new Integer(jobSize[6]));
    deviceData.put(sBottomMargin, new Integer(jobSize[7]));
    deviceData.put(sRightMargin, new Integer(jobSize[8]));
    // Ticket-level options are stripped from deviceData here. Rotate takes the ticket's value,
    // which the STF branch may overwrite.
    deviceData.remove("Sizes");
    deviceData.remove(sDuplex);
    deviceData.remove(sPageBundle);
    deviceData.remove(sPageBundleExpansion);
    deviceData.remove(sHideTechs);
    deviceData.put(sRotate, params.get(sRotate));
    Vector inkSelection;
    
    tmp = params.get(sInkSelection);
    
    // A string InkSelection expands the input's inks automatically, with InksCMYKFirst defaulting
    // to false and HideVarnish to true. A Vector is applied as an explicit selection against the
    // input.
    if ((tmp instanceof String)) {
      boolean cmykFirst = false;
      Boolean cmykFirstToday = (Boolean)params.get(sInksCMYKFirst);
      if (cmykFirstToday != null) { cmykFirst = cmykFirstToday.booleanValue();
      }
      boolean hideVarnish = true;
      Boolean hideVarnishValue = (Boolean)params.get("HideVarnish");
      if (hideVarnishValue != null) { hideVarnish = hideVarnishValue.booleanValue();
      }
      inkSelection = MRG_TUtlMethods.ExpandInkSelectionProof(input, keepTechs, cmykFirst, hideVarnish);
    } else {
      inkSelection = MRG_TUtlMethods.ApplyInkSelection((Vector)tmp, input);
    }
    int targetWidth = ((BG_TUInt32)params.get(sDeviceHSize)).intValue();
    int targetHeight = ((BG_TUInt32)params.get(sDeviceVSize)).intValue();
    Enumeration inks;
    // Non-merge path. The new pool carries the ticket's registration unless the device uses the
    // merge DB algorithm. In that case the registration is dropped and the job size is checked
    // before any entry is made.
    MRG_TEntry newEntry; if (!merge)
    {
      MRG_TPool pool;
      if (newMerge == 0)
      {
        pool = ext.CreatePool(device, targetHeight, targetWidth, false, registration, 1.0D, 1.0D, 
          splitOptions, true, holdInFRipQueue, copies);
      } else {
        pool = ext.CreatePool(device, targetHeight, targetWidth, false, null, 1.0D, 1.0D, splitOptions, 
          true, holdInFRipQueue, copies); }
      if (cipParameters != null) {
        pool.AddRipOption("CipParameters", cipParameters);
      }
      
      if (newMerge != 0)
      {
        SimpleSizeCheck(targetHeight, targetWidth, jobSize, rotatable);
      }
      inks = inkSelection.elements();
      while (inks.hasMoreElements()) {
        Vector ink = (Vector)inks.nextElement();
        // Without bundling, every ink gets one entry per page in every range. For example, two
        // inks with ranges [1,3] and [5,5] give 2 x 4 = 8 entries. Copies go to the pool and are
        // not multiplied here.
        if (!pageBundling) {
          for (int s = 0; s < pages.length; s++) {
            int[] range = pages[s];
            for (int i = range[0]; i <= range[1]; i++) {
              newEntry = ext.CreateEntry(pool, input, output, ink, i, selectArea, jobSize[0], 
                jobSize[1], rotatable, deviceData, mainTaskId, mergePriosString, holdInMergeDB, 
                expirationLimit);
              result.addElement(newEntry);
              LogSplit(5, newEntry.GetId(), mainTaskId, input, ink, i);
            }
          }
        } else {
          // With bundling, the whole page set is stored on the pool and each ink gets a single
          // entry for page 1, flagged with whether the bundle is expanded.
          pool.SetPageBundle(pages);
          newEntry = ext.CreateEntry(pool, input, output, ink, 1, selectArea, jobSize[0], 
            jobSize[1], rotatable, deviceData, mainTaskId, mergePriosString, holdInMergeDB, 
            expirationLimit);
          newEntry.SetPageBundleExpansion(pageBundleUnpacking);
          result.addElement(newEntry);
          LogSplit(5, newEntry.GetId(), mainTaskId, input, ink, 1);
        }
      }
    }
    else
    {
      // The merge path accepts only registration N or STF. Anything else, including null, throws
      // before any pool is looked up.
      if ((registration == null) || (!(registration.equals("N"))) && (!registration.equals("STF"))) {
        throw new Exception("ProofSplitter: unsupported (Merge) Registration:" + (
          registration == null ? "null" : registration));
      }
      
      // Reuses the device's pool for this size and these options. Only a newly created pool
      // receives CipParameters.
      MRG_TPool pool = device.GetPool(false, targetHeight, targetWidth, 1.0D, 1.0D, 
        splitOptions);
      if (pool == null) { pool = ext.CreatePool(device, targetHeight, targetWidth, false, 
          null, 1.0D, 1.0D, splitOptions, false, false, 1);
        if (cipParameters != null) {
          pool.AddRipOption("CipParameters", cipParameters);
        }
      }
      // N requires the job to fit as it is, while STF scales it to fit.
      if (registration.equals("N")) {
        SimpleSizeCheck(targetHeight, targetWidth, jobSize, rotatable);
      } else if (registration.equals("STF")) {
        // ScaleToFitHelper returns a rotation string and a scale factor. A non-auto rotation on a
        // rotatable job fixes the orientation: Rotate90 swaps width and height, rotation is then
        // disallowed, and the chosen rotation goes into deviceData.
        Object[] results = MRG_TUtlMethods.ScaleToFitHelper(jobSize[0], jobSize[1], rotatable, 
          targetWidth, targetHeight);
        if ((rotatable) && (!MRG_TUtlMethods.sRotateAuto.equals((String)results[0]))) {
          if (MRG_TUtlMethods.sRotate90.equals((String)results[0])) {
            int h = jobSize[0];
            jobSize[0] = jobSize[1];
            jobSize[1] = h;
          }
          rotatable = false;
          deviceData.put(sRotate, results[0]);
        }
        Double factor = (Double)results[1];
        deviceData.put(sHScale, factor);
        deviceData.put(sVScale, factor);
        // Scaled sizes are truncated toward zero. For example, a factor of 0.5 on 2101 x 2970
        // gives 1050 x 1485. Both scale entries hold the same factor.
        jobSize[0] = ((int)(factor.doubleValue() * jobSize[0]));
        jobSize[1] = ((int)(factor.doubleValue() * jobSize[1]));
      }
      inks = inkSelection.elements();
      while (inks.hasMoreElements()) {
        Vector ink = (Vector)inks.nextElement();
        // Copies become separate entries here, so the count is inks x copies x pages. For example,
        // one ink, two copies and range [1,2] give 4 entries.
        for (int i = 0; i < copies; i++) {
          for (int j = 0; j < pages.length; j++) {
            int[] range = pages[j];
            for (int p = range[0]; p <= range[1]; p++) {
              newEntry = ext.CreateEntry(pool, input, output, ink, p, selectArea, jobSize[0], 
                jobSize[1], rotatable, deviceData, mainTaskId, mergePriosString, holdInMergeDB, 
                expirationLimit);
              result.addElement(newEntry);
              LogSplit(5, newEntry.GetId(), mainTaskId, input, ink, p);
            }
          }
        }
      }
    }
    // Copies the entries into a typed array in creation order; an empty ink selection yields an
    // empty array.
    MRG_TEntry[] res = new MRG_TEntry[result.size()];
    for (int i = 0; i < res.length; i++) res[i] = ((MRG_TEntry)result.elementAt(i));
    return res;
  }
  
  /**
   * A targetHeight of zero or less sends only the target width and both job dimensions to
   * LineInLine. Otherwise BoxInBox compares both dimensions, allowing rotation when rotatable. A
   * result of 0 or less throws, with both sizes and the rotation flag in the message.
   */
  private void SimpleSizeCheck(int targetHeight, int targetWidth, int[] jobSize, boolean rotatable)
    throws Exception
  {
    int fits = 0;
    if (targetHeight <= 0)
    {
      fits = MRG_TUtlMethods.LineInLine(targetWidth, jobSize[0], jobSize[1], rotatable);
    } else {
      fits = MRG_TUtlMethods.BoxInBox(targetHeight, 
        targetWidth, jobSize[1], jobSize[0], rotatable);
    }
    if (fits <= 0) throw new Exception(new StringBuffer(200).append("Job too big: ").append(targetWidth).append(
        " x ").append(targetHeight).append(":").append(jobSize[0]).append(" x ").append(jobSize[1]).append(
        rotatable ? "mayrot" : "norot").toString());
  }
  
  /**
   * Writes four lines per entry when level is at or below the logger's level. On first use it
   * fetches the merger server's logger, and it stays silent if that is still null.
   */
  static void LogSplit(int level, String id, String jobId, BG_TURL spec, Vector ink, int i)
  {
    if (sLogger == null) {
      SetLogger(MRG_TBGMMergerServer.GetInstance());
      if (sLogger == null) return;
    }
    if (level > sLogger.GetLogLevel()) return;
    sLogger.Log(level, new StringBuffer(200).append("ProofSplitter created MRG_TEntry ").append(id).append(
      " for task ").append(jobId).toString());
    sLogger.Log(level, new StringBuffer(300).append("    file spec:").append(spec).toString());
    sLogger.Log(level, new StringBuffer(300).append("    pagina   :").append(i).toString());
    sLogger.Log(level, new StringBuffer(300).append("    ink      :").append(MRG_TUtlMethods.InkAsString(ink)).toString());
  }
}
