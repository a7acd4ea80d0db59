package com.ralletor.bg.pack.ui.licensing;

/**
 * Called from ActivationProgressPage with values recorded by earlier pages. Proxy settings are
 * passed on without a null check.
 */
public interface Activator
{


  /**
   * Activates the given product key.
   *
   * @param username The username of the account to connect to.
   * @param password The password of the account.
   * @param productKey The product key to activate.
   * @param httpProxySettings The HTTP Proxy Settings.
   *
   * @return The result of the activation.
   */
  ActivationResult activate(String username, String password, ProductKey productKey, HTTPProxySettings httpProxySettings);
}
