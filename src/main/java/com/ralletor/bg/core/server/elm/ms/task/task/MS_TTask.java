/*
 * Runs a milestone task: it checks the ticket's job ID and MSName parameter, then looks the
 * milestone up by name within the job. If none exists it creates one, unless the Create parameter
 * is false. It then either marks the milestone confirmed or registers it to wait for confirmation.
 * Lookup, creation and update all run under one lock shared by every instance, so two milestone
 * tasks in this class never both see no match and both create one. It returns 0 when confirmed,
 * 127 with the attention flag set while waiting for confirmation, and 2 on any error.
 */
package com.ralletor.bg.core.server.elm.ms.task.task;

import com.ralletor.bg.core.server.elm.ms.MS_IIF;
import com.ralletor.bg.core.server.elm.ms.MS_TWrapper;
import com.ralletor.bg.core.server.elm.tasks.T_TTask;
import com.ralletor.bg.core.server.gen.db.DB_TFilter;
import com.ralletor.bg.core.server.gen.db.DB_TFilterSet;
import com.ralletor.bg.core.server.ticket.AT_TTicket;

import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/** Helper class implementing elm task type Milestone
 */
public class MS_TTask extends T_TTask
{
    /**
     * The string literal is interned, so every MS_TTask instance in the JVM synchronizes on the
     * same object.
     */
    private static final String sMSTaskServerName = "MilestoneTask";

    public MS_TTask( AT_TTicket aTicket ) { super( aTicket ); }
    
/** Executes a milestone task.
  *
  * @param aTicket the task ticket
  * @return the exit status of the task
  */
public int Execute( AT_TTicket aTicket ) throws Exception {
		// get ticket parameters
		Hashtable aParams = aTicket.Parameters();
		// Confirm defaults to true when the parameter is absent; a value that is not a Boolean
		// makes the cast throw.
		boolean aConfirm = true;
		String aJID     = aTicket.JID();
		String aMSName = "";
		// check JID
		if ( aJID == null ) {
			AddMessage( "ERROR", "ms.err.notinjob" );
			return 2;
		}
		// check MS name
		if ( ! aParams.containsKey("MSName" ) ) {
			AddMessage( "ERROR", "ms.err.noname" );
			return 2;
		} else {
			aMSName = (String)aParams.get("MSName");
		}
		// check confirm parameter
		if ( aParams.containsKey("Confirm" ) ) {
			aConfirm = ((Boolean)aParams.get("Confirm")).booleanValue();
		}

		// The query matches milestones with this name that belong to this job only.
		DB_TFilterSet aFilterSet = new DB_TFilterSet();
		aFilterSet.Add(new DB_TFilter( MS_IIF.sCols[1], " = ", aMSName));
		aFilterSet.Add(new DB_TFilter( MS_IIF.sCols[2], " = ", aJID  ));
		aFilterSet.AddAnd();
		AddMessage( "INFO", "ms.info.retrieving", aMSName );

		Vector aMSList;
		synchronized( sMSTaskServerName ) {
			aMSList = iMSHandler.GetMilestones( aFilterSet, null, null );

			MS_TWrapper aMS;
			// More than one match is an error: each match is logged with its description and
			// nothing is updated.
			if ( aMSList.size() > 1 ) {
				AddMessage( "ERROR", "ms.err.duplicates", aMSName );
				for ( Iterator i = aMSList.iterator(); i.hasNext(); ) {
					aMS = (MS_TWrapper)i.next();
					Log( "  " + aMS.getName() + " : " + aMS.getDescription() + '\n' );
				}
				return 2;
			}
			if ( aMSList.size() == 0 ) {
				// Create defaults to true, so a missing milestone is created unless the ticket
				// explicitly sets Create to false.
				boolean aCreateMS = true;
				if ( aParams.containsKey("Create" ) ) {
					aCreateMS = ( (Boolean)aParams.get("Create" ) ).booleanValue();
				}
				if ( aCreateMS == false ) {
					AddMessage( "INFO", "ms.info.noms", aMSName );
					return 2;
				}
				AddMessage( "INFO", "ms.info.noms", aMSName );
				AddMessage( "INFO", "ms.info.creating", aMSName );
				aMS = new MS_TWrapper();
				aMS.setName( aMSName );
				aMS.setJID( aJID );
				aMS.setJobName( aTicket.JobName() );
				// A newly created milestone gets the current time as its due date.
				aMS.setDueDate( new Date() );
				String aMSID = iMSHandler.CreateMilestone( aMS, true );
				// The milestone is read back by the returned ID, so aMS holds the stored record
				// used by the update below.
				aMS = iMSHandler.GetInfo( aMSID );
			} else {
				AddMessage( "INFO", "ms.info.updating", aMSName );
				aMS = (MS_TWrapper)aMSList.get(0);
			}

			// The state is set to 1 first and is replaced by 2 only when confirming, so both
			// branches change the state before GetColsToUpd is read.
			aMS.setState( (short)1 );
			if ( aConfirm ) {
				aMS.setState( (short)2 );
			} else {
				// Without confirmation, the milestone ID is recorded against this task's ID with
				// the handler.
				iMSHandler.Add2BeConfirmed( aMS.getMSID(), aTicket.TaskID() );
			}
			try {
				Hashtable aChanges = aMS.GetColsToUpd();
				iMSHandler.UpdateMilestone( aMS.getMSID(), aChanges, false );
				if ( aConfirm ) {
					AddMessage( "INFO", "ms.info.confirmed" );
					return 0;
				} else {
					// The ticket's source is set to the milestone ID for the case that still
					// awaits confirmation.
					aTicket.SetSource( aMS.getMSID() );
					AddMessage( "INFO", "ms.info.reached" );
					AddMessage( "INFO", "ms.info.confirm", aMSName );
					SetAttention( true );
					return 127;
				}
			} catch(Exception e) {
				e.printStackTrace();
				String aReport = e.toString();
				// If the exception text is null or empty, the message uses "unknown" instead.
				if ( aReport== null || aReport.equals("") ) { aReport = "unknown"; }
				AddMessage( "INFO", "ms.err.updatefailed", aReport );
				return 2;
			}
		}
	}
}
