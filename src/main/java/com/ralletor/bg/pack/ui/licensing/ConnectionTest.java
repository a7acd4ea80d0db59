package com.ralletor.bg.pack.ui.licensing;

/**
 * Gives only reachable or not. Unlike ActivationResult, it carries no failure reason.
 */
public interface ConnectionTest
{


  /** 
   * Returns <code>true</code> iff the host to activate with/deactivate from is reachable.
   *
   * @param httpProxySettings The HTTP Proxy Settings.
   */
  boolean connectionAvailable(HTTPProxySettings httpProxySettings);
}
