/*
 * Constants shared by the Marks resource server and its clients: the server name, parameter slot
 * names, method names and file type codes. MARKS_TProxy connects with sServerName and sends the
 * method names as RPC names.
 */
package com.ralletor.bg.core.marks.server;

public interface MARKS_IIF
{
  // The server descriptor
  public static final String sServerName = "MarksServer";

  // Parameter vector names
  public static final String sMeth = "M";
  public static final String sP1 = "P1";
  public static final String sP2 = "P2";
  public static final String sP3 = "P3";

  // Method names
  public static final String sList = "List";
  public static final String sGet = "Get";
  public static final String sSave = "Save";
  public static final String sDelete = "Delete";
  public static final String sRoot = "Root";
  public static final String sHelp = "Help";
  public static final String sGetURL = "GetURL";

  // File types for Get, Save, Delete and List methods
  public static final String sTypeGRS = "GRS";
  /**
   * MARKS_TProxy.List() passes the GRS code as its only argument.
   */
  public static final String sTypeDMK = "DMK";
  public static final String sTypeDFEDMK = "DFEDMK";
  public static final String sTypePDF = "PDF";
  public static final String sTypePDFDMK = "PDFDMK";
  
}
