package com.ralletor.bg.core.expose.frip_dcs.panel;

import com.ralletor.bg.core.expose.flexgen.panel.FRPGen_TRipOptionsModel;
import com.ralletor.bg.core.server.ui.tgc.TGC_EFripInfoException;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TDBG;
import com.ralletor.bg.core.server.ui.tgf.TGFS_TFripInfo;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Adds a merging flag and copies the preview options between the model and every job.
 */
public class FRPDCS_TRipOptionsModel extends FRPGen_TRipOptionsModel implements
    FRPDCS_IOptionsModel {

  boolean iMerge = false;

  /**
   * Constructor.
   */
  public FRPDCS_TRipOptionsModel() {
    super();

    setFireEvent("Compression", true);
    setFireEvent("AntiAliasing", true);
    TGFS_TDBG.Type(2, " FRPDCS_TRipOptionsModel: Construction done.");

  }

  /**
   * Updates the model. Read all the necessary stuff
   */
  @Override
  public void update() {
    TGFS_TDBG.Type(2, " FRPDCS_TRipOptionsModel: Update started.");

    super.update();
    try {
      // set if merging is enabled.
      iMerge = TGFS_TFripInfo.getInstance(getDevice()).getMerging();
    }
    catch (TGC_EFripInfoException e1) {
      e1.printStackTrace();
    }
    TGFS_TDBG.Type(2, " FRPDCS_TRipOptionsModel: Update done.");
  }

  /**
   * Collects the preview options of the first job of the first master.
   * 
   * @return The Hashtable with the preview options.
   */
  @Override
  public Hashtable getPreviewOptions() {
    Hashtable hash = new Hashtable();
    Hashtable optionsHash;
    // the jobs are the "Jobs" Vector of a master in the "Masters" Hashtable of the options
    Enumeration enu = ((Hashtable) getOptions().get("Masters")).elements();
    Vector jobVector = (Vector) ((Hashtable) enu.nextElement()).get("Jobs");
    System.out.println(jobVector);

    // Should be the first one: Jobs(0) always exists
    optionsHash = (Hashtable) jobVector.elementAt(0);
    // Hashtable rejects null values, so a job lacking any of these keys makes put throw.
    hash.put("CMYKPreview", optionsHash.get("CMYKPreview"));
    hash.put("CMYKResolution", optionsHash.get("CMYKResolution"));
    hash.put("RGBPreview", optionsHash.get("RGBPreview"));
    hash.put("RGBResolution", optionsHash.get("RGBResolution"));

    return hash;

  }

  /**
   * Launches the model.
   */
  @Override
  public void launch() {
    super.launch();
    try {
      // The four model options are copied into every job of every master. An exception, such as a
      // null option rejected by put, stops the copy partway, and jobs already written keep the new
      // values.
      Enumeration enu = ((Hashtable) getOptions().get("Masters")).elements();
      while (enu.hasMoreElements()) {
        Vector jobVector = (Vector) ((Hashtable) enu.nextElement()).get("Jobs");
        for (int i = 0; i < jobVector.size(); i++) {
          Hashtable jobInfoHash = (Hashtable) jobVector.elementAt(i);
          jobInfoHash.put("CMYKPreview", getOption("CMYKPreview"));
          jobInfoHash.put("CMYKResolution", getOption("CMYKResolution"));
          jobInfoHash.put("RGBPreview", getOption("RGBPreview"));
          jobInfoHash.put("RGBResolution", getOption("RGBResolution"));

        }

      }
    }
    catch (Exception e) {
      // the job options are left as they are
    }

  }

  public boolean mergingEnabled() {
    return iMerge;
  }

}
