/*
 * Authenticates requests with a bearer token: the constructor builds one Authorization header, and
 * getAuthorizationHeader returns that same header instance whatever URI it is given.
 */
package com.ralletor.bg.core.server.bgmware;

public class BGM_TTokenAuthenticator extends BGM_TAuthenticator {
  private String mToken;
  private BGM_TBasicHeader mAuthorizationHeader;

  public BGM_TTokenAuthenticator(String realm, String token) {
    mToken = token;
    // For token "abc" the header value becomes "Bearer abc".
    mAuthorizationHeader = new BGM_TBasicHeader("Authorization", "Bearer " + token);
  }

  @Override
  public BGM_TBasicHeader getAuthorizationHeader(String uri) {
    return mAuthorizationHeader;
  }

  public String getToken() {
    return mToken;
  }
}
