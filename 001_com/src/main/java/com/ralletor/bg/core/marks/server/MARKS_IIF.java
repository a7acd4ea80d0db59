/*
 * Shared names for the marks RPC protocol: the server name clients connect to, the request keys
 * for the method and up to three parameters, the method names the server dispatches on, and
 * resource type codes.
 */
package com.ralletor.bg.core.marks.server;

public interface MARKS_IIF {
  
  public static final  String sServerName="MarksServer";
  public static final String sMeth="M";
  public static final String sP1="P1";
  public static final String sP2="P2";
  public static final String sP3="P3";
  
  public static final String sList="List";
  public static final  String sGet="Get";
  public static final  String sSave="Save";
  public static final  String sDelete="Delete";
  public static final  String sRoot="Root";
  public static final  String sHelp="Help";
  public static final String sGetURL="GetURL";

  /**
   * Type codes are sent as parameter P1 and select a storage directory and file extension on the
   * server.
   */
  public static final  String sTypeGRS="GRS";
  public static final  String sTypeDMK="DMK";
  public static final  String sTypeDFEDMK="DFEDMK";
}
