/*
 * Answers license queries through BG_TUtils.FlexInfo and caches each answer per name in iLicenses,
 * so FlexInfo is asked at most once per name for the life of the handler. CheckLicense accepts a
 * comma-separated list and is true when any listed name is licensed.
 */
package com.dorviza.server.install;

import com.ralletor.bg.core.server.bgtypes.BG_TUtils;

import java.util.Hashtable;

import org.apache.log4j.Logger;

public class AE_TLicHandler
{
	private static final Logger
		sLogger = Logger.getLogger( AE_TLicHandler.class );


	private Hashtable<String,Boolean>
		iLicenses;


	AE_TLicHandler()
	{
		iLicenses = new Hashtable<String,Boolean>( 30 );
	}


	public boolean CheckLicense( String aLicName )
	{
		return CheckLicense( aLicName, true );
	}




	/*
	 * check a string for possibly multiple licenses
	 *   simple licensename - single license
	 *   lic1,lic2          - true when lic1 or lic2 is available
	 */
	private boolean CheckLicense( String aLicName, boolean aEmptyDefault )
	{
		boolean
			result;

	int
			seppos;


		// A null or empty query counts as licensed from the public entry point, but an empty piece
		// inside a list, as in "a,,b", counts as not licensed.
		if ( aLicName == null || aLicName.length() <= 0 )
			return aEmptyDefault;

		seppos = aLicName.indexOf( "," ); 

		if ( seppos < 0 )
			result = doCheckLicense( aLicName, aEmptyDefault );
		else
		{
			result = doCheckLicense( aLicName.substring( 0, seppos ), false );
			if ( result )
				return true;
			// The rest of the list is checked recursively: for "a,b,c" with a unlicensed, b is
			// tried next and then c.
			result = CheckLicense( aLicName.substring( seppos + 1 ), false );
		}

		return result;
	}




	/*
	 * do the check
	 */
	private boolean doCheckLicense( String aLicName, boolean aEmptyDefault )
	{
		Boolean
			result;


		if ( aLicName == null || aLicName.length() <= 0 )
			return aEmptyDefault;


		result = iLicenses.get( aLicName );
		if ( result == null )
		{
			result = BG_TUtils.FlexInfo( aLicName )  ?  Boolean.TRUE  :  Boolean.FALSE;
			iLicenses.put( aLicName, result );
		}

		return result.booleanValue();
	}
}
