package com.ralletor.bg.core.server.his.server;

/**
 * Every call is a Hashtable: sMeth holds one of the method names below, and sP1..sP5 hold its
 * arguments.
 */
interface HIS_IIF
{
   String sServerName= "HistoryServer";
   // proxies:
   String sMeth  = "M";
   String sP1    = "P1";
   String sP2    = "P2";
   String sP3    = "P3";
   String sP4    = "P4";
   String sP5    = "P5";

   //-----------------------------------------------------------
   // tickets saving in DB
   //-----------------------------------------------------------
   // p1=BG_TList of tickets, p2=Hashtable ==> void
   String sMoveToHis  = "MoveToHistory";

   // p1=Hot folder, String form of File object ==> void
   String sSetHisHF   = "SetHisHF";

   // p1=file name ==> AT_TTicket
   String sGetTicket  = "GetTicket";

   // p1=DB_TFilterSet, p2=columns to fetch ==> av
   //                          av[0]-query ID
   //                          av[1]-no. of records
   String sQueryStart   = "QS";
   // p1=query id, p2=start with, p3=how many ==> matrix
   String sQuery        = "Q";
   // p1=query id ==> void
   String sQueryClose   = "QC";
   // p1=DB_TFilterSet, p2=columns to fetch ==> matrix
   String sQueryAll   = "QA";

   /**
    * no parameters ==> Vector: [0] Vector of column names, [1] Vector of values.
    */
   String sFilterInfo = "FI";

   // p1=BG_TURL, p2=DB_TFilterSet, p3=columns to fetch
   //                          , p4=wait ==> int
   String sGenerateXMLReport = "XMLReport";


   // p1=DB_TFilterSet ==> int
   String sDelRecs    = "DelRecs";



   //-----------------------------------------------------------
   // migration of tickets from DB to XML
   //-----------------------------------------------------------
   // p1=BG_TURL ,p2=DB_TFilterSet ,p3=move to history ,p4=enqueue ==> int
   String sFlush2XML  = "Flush2XML";

   // p1=BG_TURL ,p2=enqueue ==> int
   String sXML2His   = "XML2His";

   // p1=BG_TURL, p2=Vector(job folder names) ,p3=update history also ==> void
   String sFlushJF2XML = "FlushJF2XML";

   //-----------------------------------------------------------
   // Tasks tree
   //-----------------------------------------------------------
   // p1=Vector(tasks names), p2=get details ==> Hashtable
   String sTaskStructure = "TaskStructure";

   String sCPStatus   = "CPStatus";

   /**
    * sStopIt and sSanityCheck take no parameters.
    */
   String sStopIt     = "stopit";
   String sSanityCheck= "sanitycheck";

   String sDropTH     = "DropTH";

   String sHelp       = "Help";
}
