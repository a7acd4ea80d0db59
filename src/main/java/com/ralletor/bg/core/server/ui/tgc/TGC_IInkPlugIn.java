package com.ralletor.bg.core.server.ui.tgc;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.Vector;

/**
 * Raw Vector and Hashtable types are used, so callers must cast the ink names themselves.
 */
public interface TGC_IInkPlugIn extends TGC_IPlugIn {

  /**
   * Returns a Vector of Hashtables containing the inknames as Strings of a file.
   * Also this plugin is not concerned with DefaultORMediaPlugInFactory and
   * so it can be used to resolve an object space file.
   */
  public Vector getInks(BG_TURL aUrl) throws Exception;
  
 }
