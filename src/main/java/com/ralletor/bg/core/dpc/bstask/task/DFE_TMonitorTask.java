/*
 * Follow-up task for a print job: resolves the ticket's device to its DFE server and press, points
 * the ticket's source at the job and tells the server the task ran.
 */
package com.ralletor.bg.core.dpc.bstask.task;

import com.ralletor.bg.core.server.taskwrapper.TW_ETaskCanceled;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

public class DFE_TMonitorTask extends DFE_TTaskBase
{
	DFE_TMonitorTask( AT_TTicket ticket )
	{
		super( ticket );
	}

	DFE_TMonitorTask( String deviceName )
	{
		super( deviceName );
	}

	DFE_TMonitorTask( String deviceName, boolean setStatus )
	{
		super( deviceName, setStatus );
	}

	@Override
	protected void doExecute( AT_TTicket ticket ) throws TW_ETaskCanceled
	{
		// An optional DFE.DeviceName task setting overrides the ticket's device.
		String name = (String) ticket.TaskInfo().get( "DFE.DeviceName" );
		if ( name != null )
		{
			ticket.SetDeviceName( name );
		}

		// Cleared first so a cancel during lookup leaves no source set.
		ticket.SetSource( null );
		DFE_TManager.CFSDevice device = getDevice( ticket.DeviceName() );
		if ( Canceled() )
		{
			throw new TW_ETaskCanceled();
		}

		DFE_TPress dfePress = device.getDFEPress();
		DFE_TDFEServer dfeServer = device.getDFEServer();
		String server = dfeServer.getInfo().getHost();
		String presstypeID = dfePress.getInfo().getID();
		String pressName = dfePress.getInfo().getName();
		String primarySourceID = (String) ticket.Parameters().get( "PrintJobID" );

		info( "dfetask.info.StartingFollowUp", new Object[] { primarySourceID, server, pressName } );
		ticket.SetSource( "dfe://" + server + "/" + presstypeID + "/" + primarySourceID );
		dfeServer.signalTaskExecuted( primarySourceID );
		setStatus( 127 );
	}
}
