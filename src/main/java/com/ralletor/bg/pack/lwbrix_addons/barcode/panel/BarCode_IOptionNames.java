/*
 * Gives the keys under which barcode settings are stored in the GUI options Hashtable.
 * AT_TBarCodeXMLTicketTransl pairs each key, by its position in the HashOptions array, with the
 * XML name at the same position in XMLOptions. A key added here is therefore carried over only if
 * both of those arrays get a matching entry in the same slot.
 */
package com.ralletor.bg.pack.lwbrix_addons.barcode.panel;

// Interfaces for Option names for GUI Variables.
//--------------------------------------------------------------------
public interface BarCode_IOptionNames
{
   public final static String sType                  = "TYPE";
   public final static String sSymbolType            = "SYMBOLTYPE";
   public final static String sCode                  = "CODE";
   public final static String sCompositeCode         = "CODE2";
   public final static String sExpppi                = "RESOLUTION";
   public final static String sBwr                   = "BARWIDTHRED"; // "integrated" EG barwidth reduction
   public final static String sDevBwr                = "DEVCOMP";	  // "compensation" EG barwidth reduction
   public final static String sMagn	                 = "MAGN";
   public final static String sNarrow			         = "NARROW";
   public final static String sRatio			         = "RATIO";
   public final static String sErrorCorrection	     = "ERRORCORRECTION";
   public final static String sXML                   = "XML";
};
