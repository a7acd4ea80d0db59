/*
 * Shared string keys for the remote protocol: the name the server binds under, the request-map
 * keys for the method and its three parameters, and the method names dispatched on.
 */
package com.ralletor.bg.core.dgc.server;

interface DGC_IIF {
  // names for server side
  static final String sServerName="DGCServer";
  static final String sMeth="M";
  static final String sP1="P1";
  static final String sP2="P2";
  static final String sP3="P3";
  //methods
  static final String sList="List";
  static final String sGet="Get";
  static final String sSave="Save";
  static final String sDelete="Delete";
  static final String sHelp="Help";
}
