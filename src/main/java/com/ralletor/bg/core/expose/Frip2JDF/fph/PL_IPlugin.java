package com.ralletor.bg.core.expose.Frip2JDF.fph;

import java.util.Hashtable;
import java.util.List;

//@[Javadoc]@vv
//@[File] The PL_IPlugin interface is implemented by plugins.
//@^^
public interface PL_IPlugin{

  /**
   * Returns wrappers keyed by String for the given infos; any failure propagates.
   */
  public Hashtable<String,PL_TPlateSepWrapper> FetchPlateSeps (List<String> infos)
    throws Exception;


}
