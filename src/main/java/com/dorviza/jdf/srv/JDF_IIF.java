/*
 * Holds the service name and remote method identifiers that JDF_TProxy passes to BGM_TClient.RPC,
 * along with the parameter and job creation keys. The proxy selects a server method only through
 * these strings, so changing a value changes the name sent on each call.
 */
package com.dorviza.jdf.srv;

public interface JDF_IIF {
	/**
	 * Both JDF_TProxy constructors pass this with the address when they set up the client.
	 */
	String sServerName 			= "JDFServer";
	/**
	 * Same "M" key that WF_TProxy uses for the method name in its command table.
	 */
	String sMeth 				= "M";
	String sP1 					= "P1";
	String sP2 					= "P2";
	String sP3 					= "P3";
	String sP4 					= "P4";

	String sProcessJDF 			= "ProcessJDF";
	String sProcessJDFAP 		= "ProcessJDFAP";
	String sAuditJDF 			= "AuditJDF";
	String sInfoJDF 			= "InfoJDF";

	String sStopIt 				= "StopIt";
	String sHelp 				= "Help";

	String sGetUsrCfg 			= "gucfg";
	String sSetUsrCfg 			= "sucfg";

	String sCreateJob 			= "creajob";
	String sDoProcessJDF		= "DoProcessJDF";
	String sPingJMFSite			= "PingJMF";
	String sGetJMFWebAddr		= "GetJMFWebAddr";

	String sDropTables			= "droptables";
	String sParseCfgFile		= "parsecfg";
	String sBSTic2JDF			= "bstic2jdf";

	String sResolveSN			= "ResolveSN";

	// JC = JobCreation
	String sJC_Depth 			= "Depth";
	String sJC_Name 			= "Name";
	String sJC_Dir 				= "Dir";
	String sJC_Template 		= "Templ";
	String sJC_CopyArr			= "Copy";
	String sJC_Cat2XP			= "Cat2XP";
	String sJC_Cat3XP			= "Cat3XP";
	String sJC_Cat4XP			= "Cat4XP";
	String sJC_Cat5XP			= "Cat5XP";
	String sJC_Cat6XP			= "Cat6XP";
	String sJC_Cat7XP			= "Cat7XP";

	String sJobCreation 		= "JC";

	/**
	 * The trailing slash suggests a prefix that is joined to a further name.
	 */
	String sHandlerSetting 		= "HandlerSettings/";
	String sMessageListener 	= "MessageListeners/";
}
