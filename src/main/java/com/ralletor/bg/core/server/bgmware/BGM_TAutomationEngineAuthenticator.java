package com.ralletor.bg.core.server.bgmware;

/**
 * This authenticator class allows connecting to an AutomationEngine accesspoint using a token. To be used like this:
 * <p>
 * BGM_TAutomationEngineAuthenticator lAuthenticator = new BGM_TAutomationEngineAuthenticator("lBGAccessPointEndpoint", "lBearerToken");
 * <p>
 * BGM_TAuthenticator.setInstance(lAuthenticator);
 */
public class BGM_TAutomationEngineAuthenticator extends BGM_TAuthenticator {

  /** The Authorization header for this BGAccessPoint */
  private BGM_TBasicHeader mAuthorizationHeader;

  /**
   * Constructor. Builds the header from the BearerToken; the server argument is not used.
   */
  public BGM_TAutomationEngineAuthenticator(String pBGAccessPointServer, String pBearerToken) {
    // Built once; every call returns this same header object, named AutomationEngine-Token with
    // the token unchanged as its value.
    mAuthorizationHeader = new BGM_TBasicHeader("AutomationEngine-Token", pBearerToken);
  }

  /**
   * Returns the token header, whatever key is given
   */
  @Override
  public BGM_TBasicHeader getAuthorizationHeader(String pKey) {
    return mAuthorizationHeader;
  }

}
