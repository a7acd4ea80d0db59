package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

/**
 * Callers must check for null before reading the five entries. Null covers both missing data and
 * data in the wrong format.
 */
public interface TGC_IDistortionPlugIn extends TGC_IPlugIn {

  /**
   * Returns Double[] containing the distortions in valid format 
   * (ie [h_scale tan_skew_h rotation tan_skew_v v_scale] as defined in FileInfo).
   * If the returned object does not contain this, or if no information could be found
   * what so ever, then a null array is returned.
   * Also this plugin is not concerned with DefaultORMediaPlugInFactory and
   * so it can be used to resolve an object space file.
   */
  public Double[] getDistortions(BG_TURL aUrl) throws Exception;
 }
