/*
 * Holds the request-map keys for a method name and three parameters, plus the method names such
 * requests carry.
 */
package com.ralletor.bg.core.server.taskwrapper;

/**
 * Contains functional names.
 */
interface TW_IIF {
  String sMeth = "M";
  String sP1 = "P1";
  String sP2 = "P2";
  String sP3 = "P3";

  String sExecute = "Execute";
  String sCancel = "Cancel";
  String sShutDown = "Shutdown";
  String sReconsiderLicenses = "reconsiderLicenses";
  String sDebug = "debug";
}
