package com.ralletor.bg.core.server.elm.web;

/**
 * Enterprise Library Module Web
 *
 */
public interface W_IIF
{
  /**
   * Element Type
   */
  String sElemTyp             = "WEB";

  /**
   * <code>
   * true  - HTTP connections enabled<br>
   * false - HTTP connections disabled<br>
   * </code>
   * 
   * Enable/ disable HTTP connections. At least HTTP or HTTPS have to be enabled.
   */
  String sHTTPEnabled         = "http.enabled";
  
  /**
   * Port for HTTP connections
   */
  String sHTTPPort            = "http.port";
  
  /**
   * <code>
   * true  - HTTPS connections enabled<br>
   * false - HTTPS connections disabled<br>
   * </code>
   * 
   * Enable/ disable HTTPS connections. At least HTTP or HTTPS have to be enabled.
   */
  String sHTTPSEnabled        = "https.enabled"; 
  
  /**
   * Port for HTTPS connections
   */
  String sHTTPSPort           = "https.port";     
  
  
  /**
   * "None" or the file reference of a JavaKeyStore.
   * A valid keystore has to be exist with a private key if SSL is enabled for https.
   */
  String sKSRef                = "keystore.ref";   
  
  /**
   * If sKSRef is not null, sKSPath has to contain the file path to the keystore.
   */
  String sKSPath               = "keystore.path";   
  
  /**
   * Password for accessing the keystore. May be null
   * @see #sKSRef
   */
  String sKSPassword           = "keystore.pw";   

  /**
   * Alias name of the private-key with which the https connection will be encrypted.
   * null if a default private-key has to be used.
   * Can be null for unencrypted http-connections.
   * @see #sKSRef
   */
  String sKSAlias              = "keystore.alias";

  /**
   * for no access permissions
   */
  String sLoginServiceNone     = "none";
  
  /**
   * for use of D2AppDesk authentication
   */
  String sLoginServiceAELogon  = "AELogonService";

  String sAuthMethBasic        = "basic";

  String sAccessPointsLoginService = "AccessPoints.loginservice";
  String sAccessPointsAuthMeth     = "AccessPoints.auth-method";

  /** Get the default configuration for new elements */
  public static final String sElemDefGetCfg  = "getElemDefaultConfig"; // parameter: none; returns the configuration
  /** Set the default configuration for new elements */
  public static final String sElemDefSetCfg  = "setElemDefaultConfig"; // parameter: the configuration; returns none

  /** List Certificates */
  public static final String sListCertificates       = "lc"; // parameters: keystore ref and password; returns List of Strings listing certificates

  /** Get the WebShuttle address */
  public static final String sGetWebShuttleAddress   = "getWebShuttleAddress";

  /** Create a url that shows files in the viewer: parameters: ids, visibility parameters, WebShuttle url, options; returns the url */
  public static final String sCreateViewerUrl        = "createViewerUrl";

}
