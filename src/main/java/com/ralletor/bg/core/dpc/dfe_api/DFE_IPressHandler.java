package com.ralletor.bg.core.dpc.dfe_api;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

public interface DFE_IPressHandler 
{
	/**
	 * Named print run states, passed as String arguments rather than as an enum.
	 */
	public static final String sPrintRunStateReadyToStepAndRepeat=	"readyToStepAndRepeat";
	public static final String sPrintRunStateReadyToPrint=			"readyToPrint";
	public static final String sPrintRunStateInHeldList=			"inHeldList";
	public static final String sPrintRunStateInRetainList=			"inRetainList";
	
	/**
	 * Keys used in the Hashtable returned by getPressInfo().
	 */
	public static final String sPressTypeKey=                "presstype";
	public static final String sPressNameKey=                "pressname";
	public static final String sPressTypeDescriptionKey=     "presstypedescription";
	public static final String sCurrentStateKey=             "currentState";
	public static final String sNameKey=                     "name";
	
	// keys for filtering and sorting
	public static final String sFilterKeyPath=               "filterPath";		// 	object of type String
	public static final String sFilterKeyValue=              "filterValue";		// 	object of type String
	public static final String sSortKeyPath=                 "sortPath";		// 	object of type String
	public static final String sSortKeyAscending=            "sortAscending"; 	//	object of type Boolean
	public static final String sSortKeyIgnoreCase=           "ignoreCase";		// 	object of type Boolean
	public static final String sSortKeyCustomOrder=          "customOrder";		// 	object of type Boolean
	public static final String sSortKeyKeyLocale=            "locale";			// 	object of type Locale
	
	
	public Hashtable<String, Object> getPressInfo();
	
	public void free();
	
	public Vector<String> getPrintRunOptionsToSupportByCWFS();
	
	/**
	 * inOptions is keyed by the String key constants declared in this interface and its
	 * subinterfaces.
	 */
	public String createPrintRun( String inPrintRunName, File[] inFiles, String inTicketId, Hashtable<String, Object> inOptions ) throws Exception;
	
	/**
	 * Takes a prefix rather than a full print run name.
	 */
	public String deletePrintRun( String inPrefix ) throws Exception;
	
	public Hashtable<String, Object> getPrintRunInfo( String inPrintRunName );
	
	public String cancelCurrentProcessing( String internalstate );
	
	public boolean isLockedPrintRun(String inPrintRunName);
	
	public int comparePrintRunStates( String state1, String state2 );
	
	public boolean isFailedPrintRunState( String inPrintRunState );
	
	public boolean isDeletablePrintRunState( String state );
	
	public boolean isCancelablePrintRunState( String inPrintRunState );
	
	/**
	 * @param inPrintRunState
	 * @return Progress in percent as int
	 */
	public int progressForPrintRunState( String inPrintRunState );
	
	/**
	 * queries the default ticket ID
	 * @return the ID of the default ticket
	 */
	public String getDefaultTicketID();
	
	/**
	 * queries the default VDP ticket ID
	 * @return the ID of the default VDP ticket
	 */
	public String getDefaultVDPTicketID();
	
	/**
	 * Gets the list of available tickets from the device and sorts them according 
	 * to inFilterCriteria and inSortCriteria.
	 * @param inFilterCriteria	filter criteria in a special key/value format to filter the ticket names; may be null
	 * @param inSortCriteria	sort criteria in a special format; may be null if no sorting is needed
	 * @return a vector of ticket ID which was filtered/sorted to be presented in UI.
	 */
	public Vector<String> getSortedTicketIDs(Hashtable<String, Object> inFilterCriteria,Hashtable<String, Object> inSortCriteria) throws Exception;
	
	/**
	 * Converts a list of ticket IDs to ticket names
	 * @param inTicketIDs	ticket IDs
	 * @return a list of ticket names according to ticket ids the passed
	 * @throws Exception
	 */
	public Vector<String> getTicketNames(Vector<String> inTicketIDs) throws Exception;
}
