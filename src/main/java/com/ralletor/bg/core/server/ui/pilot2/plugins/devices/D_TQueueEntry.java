/*
 * Queue item for one device job, identified by its device category plus a category-specific key
 * property, with cached progress (fraction 0 to 1) and time estimate (-1 meaning unknown).
 * Equality and hashing use only that identifier, so a refreshed entry for the same job matches the
 * old one. Progress and estimate are computed at construction and on every setProperties(), either
 * through plugin-supplied providers, which are loaded lazily into static maps, or through
 * per-category rules in this class.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.dorviza.server.dev.clt.DEV_TDevice;

import java.awt.datatransfer.DataFlavor;
import java.util.Hashtable;

public class D_TQueueEntry
{
    /**
     * Lets entries be carried in drag-and-drop and clipboard transfers using this class as the
     * representation.
     */
    public static final DataFlavor FLAVOR = new DataFlavor(D_TQueueEntry.class, null);

    private DEV_TDevice mDevice;
    private Hashtable<String, Object> mProperties;
    private String mID;
    private int mEstimate;
    private double mProgress = 0D;

    /**
     * Loaded together with the progress map by addProviders(); a null here means neither map has
     * been loaded yet.
     */
    private static Hashtable<String, D_IEstimateProvider> mEstimateProviders = null;

    private static Hashtable<String, D_IProgressProvider> mProgressProviders = null;

    /**
     * The ID is computed first, so GENIDP and unknown categories throw before any provider lookup
     * happens.
     */
    public D_TQueueEntry(DEV_TDevice pDevice, Hashtable<String, Object> pProperties)
    {
        mDevice = pDevice;
        mProperties = pProperties;
        mID = getID(pDevice, pProperties);
        mEstimate = getEstimate(pDevice, pProperties);
        mProgress = getProgress(pDevice, pProperties);
    }

    public DEV_TDevice getDevice()
    {
        return mDevice;
    }

    public void setDevice(DEV_TDevice pDevice)
    {
        mDevice = pDevice;
    }

    public boolean isIndetermintate() {
      return getEstimate() == -1;
    }

    public int getEstimate() {
        return mEstimate;
    }

    /**
     * Scales the estimate by the unfinished fraction, truncating: estimate 229 with progress 0.5
     * gives (int) 114.5 = 114; with progress 0 the full estimate is returned.
     */
    public int getRemainingEstimate()
    {
        int lReturn = getEstimate();
        double lProgress = getProgress();
        if (lProgress > 0)
            lReturn = (int) (lReturn * (1 - lProgress));
        return lReturn;
    }

    public double getProgress()
    {
        return mProgress;
    }

    public Hashtable<String, Object> getProperties()
    {
        return mProperties;
    }

    /**
     * The new properties are stored before the ID check, so on a mismatch the entry keeps them but
     * still has the previous progress and estimate when the RuntimeException propagates.
     */
    public void setProperties(Hashtable<String, Object> pProperties)
    {
        mProperties = pProperties;
        String lNewId = getID(mDevice, pProperties);
        if (!mID.equals(lNewId)) {
            throw new RuntimeException("The id of a queue entry should not change. " + mID + " -> " + lNewId);
        }
        mProgress = getProgress(mDevice, mProperties);
        mEstimate = getEstimate(mDevice, mProperties);
    }
    

    public int hashCode()
    {
        return mID.hashCode();
    }

    public boolean equals(Object pOther)
    {
        if (pOther instanceof D_TQueueEntry)
            return mID.equals(((D_TQueueEntry) pOther).mID);
        else
            return false;
    }

    /**
     * Builds "CATEGORY/key". CDI uses "ID", HPIDP and EGIDP use "QueueEntryID", and TIFF uses
     * "URL", which may hold a BG_TURL or a String. A missing key gives a "/null" suffix through
     * string concatenation; GENIDP and unknown categories throw instead.
     */
    private static String getID(DEV_TDevice pDevice, Hashtable<String, Object> pProperties)
    {
        if ("CDI".equals(pDevice.getCategory())) {
            return "CDI" + "/" + (String) pProperties.get("ID");
        } else if ("TAB".equals(pDevice.getCategory())) {
            // TAB accepts "ID" and falls back to "Id", printing a stack trace when the fallback is
            // needed.
            String lId = (String) pProperties.get("ID");
            if (lId == null) {
                lId = (String) pProperties.get("Id");
                new Exception().printStackTrace();
            }
            return "TAB" + "/" + lId;
        } else if ("TIFF".equals(pDevice.getCategory())) { // TIFF
            Object lURL = pProperties.get("URL");
            String lURLString;
            if (lURL instanceof BG_TURL) {
                lURLString = ((BG_TURL) pProperties.get("URL")).toString();
            } else {
                lURLString = (String) lURL;
            }
            return "TIFF" + "/" + lURLString;
        } else if ("HPIDP".equals(pDevice.getCategory())) { // HPIDP
            return "HPIDP" + "/" + (String) pProperties.get("QueueEntryID");
        } else if ("EGIDP".equals(pDevice.getCategory())) { // EGIDP
            return "EGIDP" + "/" + (String) pProperties.get("QueueEntryID");
        } else if ("GENIDP".equals(pDevice.getCategory())) { // GENIDP
            throw new UnsupportedOperationException("Queue not supported for generic DFE");
        } else {
            throw new IllegalArgumentException("Unknown device category " + pDevice.getCategory());
        }
    }

  /**
   * Only TAB is registered, so TAB progress and estimates always come from its plugin, and the
   * static maps are shared by all entries.
   */
  private static void addProviders() {
    mEstimateProviders = new Hashtable<String, D_IEstimateProvider>();
    mEstimateProviders.put("TAB",
            D_TPluginProvider.getInstance().getPlugin("TAB").getEstimateProvider());
    
    mProgressProviders = new Hashtable<String, D_IProgressProvider>();
    mProgressProviders.put("TAB", 
      D_TPluginProvider.getInstance().getPlugin("TAB").getProgressProvider());
  }

  /**
   * Returns a fraction of completion; any exception is printed and reported as 0.
   */
  private static double getProgress(DEV_TDevice pDevice, Hashtable<String, Object> pProperties) {
    // Both maps are loaded together, so checking one of them is enough for either lookup.
    if (mEstimateProviders == null) {
        addProviders();
    }
    try {
      if (mProgressProviders.containsKey(pDevice.getCategory()))
        return mProgressProviders.get(pDevice.getCategory()).getProgress(pProperties);
      else if ("CDI".equals(pDevice.getCategory())) {
        String lProString = (String) pProperties.get("PRO");
        if (lProString == null) {
          return 0D;
        } else {
          // "PRO" is in thousandths: "500" gives 0.5; non-numeric text throws and falls to the
          // catch, giving 0.
          return Integer.valueOf(lProString) / 1000D;
        }
      } else if ("TAB".equals(pDevice.getCategory())) {
        // sample: "CountDown":116, "EstimatedCuttingTime":229,
        Object lCountDown = pProperties.get("CountDown");
        if (!(lCountDown instanceof Number))
          return 0D;
        int lCountDownInt = ((Number) lCountDown).intValue();

        Object lEstimatedCuttingTime = pProperties.get("EstimatedCuttingTime");
        int lEstimatedCuttingTimeInt = 0;
        if (lEstimatedCuttingTime instanceof Number)
          lEstimatedCuttingTimeInt = ((Number) lEstimatedCuttingTime).intValue();

        // Equal values mean the countdown has not moved yet, and a zero estimate would otherwise
        // divide by zero; with the sample 229 and 116 this gives (229 - 116) / 229 ≈ 0.49.
        if (lCountDownInt == lEstimatedCuttingTimeInt) {
          // return 0 if not started
          return 0D;
        }else if (lEstimatedCuttingTimeInt == 0) {
          // return 0 if there is no estimate
          return 0D;
        } else {
          return ((double) lEstimatedCuttingTimeInt - lCountDownInt) / lEstimatedCuttingTimeInt;
        }
      } else if ("HPIDP".equals(pDevice.getCategory())) {
        return 0;
      } else if ("EGIDP".equals(pDevice.getCategory())) {
        return 0;
      } else if ("GENIDP".equals(pDevice.getCategory())) {
        return 0;
      } else if ("TIFF".equals(pDevice.getCategory())) {
        return 0;
      } else {
        throw new IllegalArgumentException("Unknown device category " + pDevice.getCategory());
      }
    } catch (Exception lEx) {
      lEx.printStackTrace();
      return 0D;
    }
  }

    /**
     * Returns the estimate in seconds, or -1 when unknown; any exception is printed and reported
     * as -1, which isIndetermintate() treats as indeterminate.
     */
    private static int getEstimate(DEV_TDevice pDevice, Hashtable<String, Object> pProperties)
    {
        if (mEstimateProviders == null) {
            addProviders(); 
        }
        try {
            if (mEstimateProviders.containsKey(pDevice.getCategory()))
              return mEstimateProviders.get(pDevice.getCategory()).getEstimate(pProperties);
            else if ("CDI".equals(pDevice.getCategory())) {
                String lEstTime = (String) pProperties.get("ESTTIME");
                if (lEstTime == null) {
                    return -1;
                } else {
                    // A zero "ESTTIME" is treated like a missing one, so the entry reports
                    // indeterminate rather than a zero-length job.
                    int lInt = Integer.valueOf(lEstTime);
                    if (lInt == 0) {
                        return -1;
                    } else {
                        return lInt;
                    }
                }
            } else if ("TAB".equals(pDevice.getCategory())) {
                // sample: "CountDown":116, "EstimatedCuttingTime":229,
                Object lEstimatedCuttingTime = pProperties.get("EstimatedCuttingTime");
                // Unlike the progress calculation, which accepts any Number, this accepts only an
                // Integer.
                if (lEstimatedCuttingTime instanceof Integer) {
                    return ((Integer) lEstimatedCuttingTime).intValue();
                } else {
                  return -1;
                }
           } else if ("HPIDP".equals(pDevice.getCategory())) {
                return -1;
            } else if ("EGIDP".equals(pDevice.getCategory())) {
                return -1;
            } else if ("GENIDP".equals(pDevice.getCategory())) {
                return -1;
            }else if ("TIFF".equals(pDevice.getCategory())) {
              // TIFF reads the device's own properties rather than the entry's, so every TIFF
              // entry of a device shares one estimate, defaulting to 1800 seconds.
              Object lDefaultEstimatedCompletionTime = pDevice.getProperties().get(
                  "DefaultEstimatedCompletionTime");
              if (lDefaultEstimatedCompletionTime instanceof Integer) {
                  return ((Integer) lDefaultEstimatedCompletionTime).intValue();
              } else {
                return 30 * 60; // 30 minutes default
             }
            } else {
                throw new IllegalArgumentException("Unknown device category " + pDevice.getCategory());
            }
        } catch (Exception lEx) {
            lEx.printStackTrace();
            return -1;
        }
    }
}
