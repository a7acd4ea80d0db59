package com.ralletor.bg.core.dpc.bstask.task;

import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.util.ArrayList;
import java.util.Hashtable;

public enum DFE_TOutputContextDefinition
{
	/**
	 * Output context definition for the print job XML.
	 */
	XML( "dfetask.pin.PrintJobXML", "OK" ),

	/**
	 * Output context definition for resource inputs.
	 */
	Inputs( "dfetask.pin.Inputs", "OK" ),

	/**
	 * Error output.
	 */
	Error( "dfetask.pin.error", "Error" );

	private final String iName;
	private final String iType;

	DFE_TOutputContextDefinition( String name, String type )
	{
		iName = name;
		iType = type;
	}

	/**
	 * Name is the pin key and Type is "OK" or "Error". A new table is built on each call.
	 */
	public Hashtable<String, String> getOutputContextDefinitionInfo()
	{
		Hashtable<String, String> infoObject = new Hashtable<String, String>( 3 );
		infoObject.put( "Name", iName );
		infoObject.put( "Type", iType );
		return infoObject;
	}

	/**
	 * Contexts are registered under the constant names (XML, Inputs, Error), not the pin names, so
	 * renaming a constant changes what the ticket exposes.
	 */
	public static void forceOutputContexts( AT_TTicket ticket )
	{
		DFE_TOutputContextDefinition[] outputContexts = values();
		ArrayList<String> contexts = new ArrayList<String>( outputContexts.length );
		for ( DFE_TOutputContextDefinition out : outputContexts )
		{
			// the XML output is only exposed when the debug flag is set
			if ( !XML.equals( out ) || ticket.DebugFlag( (byte) 0 ) )
			{
				String outName = out.name();
				contexts.add( outName );
				ticket.SetOutputContextDefinitionInfo( outName, out.getOutputContextDefinitionInfo() );
			}
		}
		ticket.SetOutputContextDefinitions( contexts.toArray( new String[ 0 ] ) );
	}
}
