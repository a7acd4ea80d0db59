package com.ralletor.bg.pack.mark2k.ticketcontext;

import com.ralletor.bg.core.server.ticket.AT_ITicketContext;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.util.Hashtable;

/**
 Name:			DesignWizard_TTicketContext.java
*
 Purpose:       Parameters handling for the BatchBrix Design Wizard Task
*               - \c XML: XML file with Design Wizard Parameter file	
**/	

public class DesignWizard_TTicketContext implements AT_ITicketContext 
{

	/**
	 * Set by SetTicket or SetParams; stays null until one of them is called.
	 */
	private Hashtable iOptions = null; // all parameters

	/**
	*
	* Set all known options to their default value
	*
	*
	* @return void
	**/
	
	private void registerOptions() {
		registerOption( "GMF", "" );
		// Null defaults are dropped by setDefaultOption, so only GMF ever gets a default and XML
		// stays absent until set.
		registerOption( "XML", null );
	}

	/**
	*
	* Set an option to its default value, if it is unknown
	*
	* @param pszKey the name of the parameter
	* @param parsValue trhe default value
	*	
	*
	* @return void
	**/

	private void registerOption( String pszKey, Object parsValue ) {
		if ( (pszKey==null) )
			return;
		setDefaultOption( pszKey,parsValue );
	}

	/**
	*
	* Set an option to its default value, if is unknown
	*
	* @param pszKey the name of the parameter
	* @param parsValue the default value
	*
	* @return Object the old value
	**/

	private Object setDefaultOption( String pszKey, Object parsValue ) {
		// Hashtable cannot hold null values, so a null default is skipped rather than stored.
		if ( ( pszKey==null ) || ( parsValue == null ) || ( iOptions == null ) )
			return null;
		
		// A value already present is kept, so defaults never overwrite parameters that came with
		// the ticket or table.
		if ( iOptions.containsKey( pszKey ) )
			return iOptions.get( pszKey );

		return iOptions.put( pszKey, parsValue );
	}

	/**
	*
	* Return the name of the task
	*
	*
	* @return String contains the name of the task
	**/

	public String TaskName() 
	{
		return "batchbrix.designwizard";
	}

	/**
	*
	* Set the ticket (parameters) and register the default options
	*
	* @param aTicket the ticket for the design wizard task
	*
	* @return (void)
	**/

	public void SetTicket( AT_TTicket aTicket )
	{
		// Defaults are written into the table returned by Parameters().
		iOptions = aTicket.Parameters();
		if ( iOptions == null )
			return;
		registerOptions();
	}

	/**
	*
	* Set the parameters and register the default options
	*
	* @param params hash table with the parameters
	*
	* @return none
	**/

	public void SetParams( Hashtable params )
	{
		iOptions = params;
		
		if ( iOptions == null )
			return;
		registerOptions();
	}

	/**
	*
	* Set one parameter
	*
	* @param paramName name of the parameter
	* @param paramValue the new value of the parameter
	*	
	* @return Hashtable the parameter with its new value if it was set,
	* otherwise null
	**/

	public Hashtable SetParam( String paramName, Object paramValue ) 
	{
		boolean b = true;
		Object par = paramValue;

		// An XML value must be a String that BG_TURL accepts. A failed cast or conversion returns
		// null and leaves the options unchanged.
		if ( paramName.equals( "XML" ) ) {
			com.ralletor.bg.core.server.bgtypes.BG_TURL pszURL = null;
		
			try {
				pszURL=new com.ralletor.bg.core.server.bgtypes.BG_TURL( (String)paramValue );
			} catch (Exception e) {
				return null;
			}
			// Stored as a BG_TURL, not the string, so GetParam("XML") returns the URL object.
			iOptions.put( "XML", pszURL );
			par=pszURL;
		}
		else 
			b = com.ralletor.bg.core.server.utl.UTL_TTicketContext.ReplaceParam( iOptions, paramName, true, paramValue );

		if ( b ) {
			Hashtable hashtable = new Hashtable( 1 );
			// Echoes the value as stored: for XML this is the BG_TURL.
			hashtable.put( paramName, par );
			return hashtable;
		}
		return null;
	}

	/**
	*
	* Return the selected parameter
	*
	* @param paramName name of the parameter <br>
	* the following parameter are known: <br>
	* \c XML - name of the input XML file <br>
	* \c GMF - name of the GMF definition file (not used) 
	*	
	* @return Object the value of the parameter
	**/
	
	public Object GetParam(String paramName ) {
		if ( iOptions == null )
			return null;
		else
			return iOptions.get( paramName );
	}

	/**
	*
	* Return a list of all known parameters
	*	
	* @return String[] a String array of all known parameter
	**/

	public String[] GetKnownParams(  ) 
	{
		// Order is XML first, then GMF.
		String[] knownParams = new String[2];
		knownParams[0] = "XML";
		knownParams[1] = "GMF";
		return knownParams;
	}
}
