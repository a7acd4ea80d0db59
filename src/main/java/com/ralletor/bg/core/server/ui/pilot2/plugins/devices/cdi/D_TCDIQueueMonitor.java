/*
 * Keeps a local copy of one CDI device's job queue in step with its host. A full reload fetches
 * the device's default pre and post times and its queue through the proxy, drops HOLD and
 * HOLD-FAIL entries and enriches the rest, and returns a map that retrieveQueueDone installs into
 * mDefaultQueueEntryAttributes and mQueue. Between reloads, event-broker events of category CDI
 * are deferred and then applied one at a time to mQueue according to their code, with each change
 * reported through fireQueueEvent or fireConnectionEvent. Both paths pass entries through
 * hoistQueueEntryAttributes, which lifts size information into top-level keys and may rescale
 * ESTTIME.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.cdi;

import com.ralletor.bg.core.server.gen.eb.BG_TEBListener;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TDeviceQueueMonitor;
import com.dorviza.server.dev.clt.DEV_TDevice;
import com.dorviza.server.dev.clt.DEV_TProxy;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class D_TCDIQueueMonitor extends D_TDeviceQueueMonitor
{
	private static final String STS_JOBCHANGE = "365";
	private static final String STS_JOBADD = "323";
	private static final String STS_STATEHOST = "301";
	private static final String STS_STATEJOB = "302";
	private static final String STS_PROGRESS = "340";
	private static final String STS_REORDER = "368";
	
	/**
	 * These defaults are merged into every entry. Both keys start at 60, and each completed reload
	 * replaces the whole table.
	 */
	private Hashtable<String, Object> mDefaultQueueEntryAttributes = new Hashtable<String, Object>();
	/**
	 * Holds the last entry seen entering RUN, so that a later progress event on the head entry can
	 * reuse its STARTED time. It is cleared when a job reaches RUN-DONE or RUN-FAIL.
	 */
	private Hashtable<String, Object> mStartedQueueEntry;

	/**
	 * This block runs once when the class loads, so the DEV-type filter is added to the shared
	 * listener a single time however many monitors are created. A failure is only printed.
	 */
	static
	{
		try
		{
			Hashtable lFilter = new Hashtable();
			lFilter.put("Type", "DEV");
			BG_TEBListener.GetInstance().AddFilter(lFilter);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	public D_TCDIQueueMonitor(DEV_TDevice pDevice, DEV_TProxy pProxy)
	{
		super(pDevice, pProxy);
		
		mDefaultQueueEntryAttributes.put("UI_PRETIME", 60);
		mDefaultQueueEntryAttributes.put("UI_POSTTIME", 60);
	}
	
	@Override
	protected Hashtable<String, Object> retrieveQueueInBackground(boolean pForce) throws Exception
	{
		// Refresh default queue entry attributes
		String lDeviceId = mDevice.getId2();
		// Blocks until the asynchronous property lookup completes. A failure here propagates out
		// of the method and ends the reload.
		Hashtable lCDIProperties = (Hashtable) mProxy.getCDIPropertiesAsync(lDeviceId).get();
		Hashtable lDefaultQueueEntryAttributes = new Hashtable();
		try
		{
			// The 60 is written first so that a missing or non-numeric property, which makes the
			// parse throw, still leaves a default in place.
			lDefaultQueueEntryAttributes.put("UI_PRETIME", 60);
			lDefaultQueueEntryAttributes.put("UI_PRETIME", Integer.valueOf((String)lCDIProperties.get("UI_PRETIME")));
		}
		catch (Exception eIgnore){eIgnore.printStackTrace();}
		try
		{
			// Uses the same fallback-then-overwrite order as UI_PRETIME.
			lDefaultQueueEntryAttributes.put("UI_POSTTIME", 60);
			lDefaultQueueEntryAttributes.put("UI_POSTTIME", Integer.valueOf((String)lCDIProperties.get("UI_POSTTIME")));
		}
		catch (Exception eIgnore){eIgnore.printStackTrace();}

		// Retrieve queue
		Vector lQueue = (Vector) mProxy.listQueueCDIAsync(lDeviceId).get();
		
		//filter out the hold and hold-fail state and enrich the queue
		Hashtable lReturn = new Hashtable();
		// A null queue leaves the "queue" key absent, and retrieveQueueDone then falls back to an
		// empty Vector.
		if (null != lQueue)
		{
			Vector lRelevantQueue = new Vector(lQueue.size());
		
	    for (Hashtable lEntry : (Vector<Hashtable>) lQueue)
			{
				String lState = (String) lEntry.get("STATE");
				
				// Entries without a STATE are logged and skipped, not kept.
				if(lState == null)
				{
					System.err.println("CDID Queue Entry without STATE: " + lEntry);
					continue;
				}
				if (!"HOLD".equals(lState) && !"HOLD-FAIL".equals(lState))
				{
					// Finished jobs get PRO 1000, the top of the scale that progress values are
					// capped at further down.
					if ("RUN-DONE".equals(lState) || "RUN-FAIL".equals(lState))
					{
							lEntry.put("PRO", "1000");
					}
					//queue entry is relevant
					lEntry.putAll(lDefaultQueueEntryAttributes);
					hoistQueueEntryAttributes(lEntry);
					lRelevantQueue.add(lEntry);
				}
			}
			lReturn.put("queue", lRelevantQueue);
		}
		
		// The keys written here must match the ones retrieveQueueDone reads back.
		lReturn.put("defaultQueueEntryAttributes", lDefaultQueueEntryAttributes);
		
		return lReturn;
	}
	
	@Override
	protected void retrieveQueueDone(Hashtable<String, Object> pData)
	{
		Hashtable lDefaultQueueEntryAttributes = (Hashtable) pData.get("defaultQueueEntryAttributes");
		Vector lQueue = (Vector) pData.get("queue");
		
		mDefaultQueueEntryAttributes = lDefaultQueueEntryAttributes;
		mQueue = (lQueue != null) ? lQueue : new Vector();
	}

	@Override
	protected void handleEventBrokerEvent(Hashtable<?, ?> pEvent)
	{
		Object lCategory = pEvent.get("Category");
		//only handle CDI category events
		if (!"CDI".equals(lCategory))
			return;

		//Do the rest later, see handleEventLater
		handleEventLater(pEvent);
	}

	/**
	 * Handles a CDI event that was deferred by handleEventBrokerEvent
	 */
	@Override
	protected void handleEventBrokerEventLater(Hashtable<?, ?> pEvent)
	{
		//get the parameters of the CDID event
		Hashtable lParameters = (Hashtable) pEvent.get("CDID-Params");
		if (lParameters == null)
			return;
		
		//retrieve the IP of the host that generated the CDID event
		Object lIP = null;
		// IP is used when it is a String; otherwise HOST is used. Events from other devices are
		// then dropped by ipComplies.
		Object lTmp = lParameters.get("IP");
		if (lTmp instanceof String)
			lIP = (String) lTmp;
		else
			lIP = (String) lParameters.get("HOST");
		
		//compare this IP with the IP of the 'owner' of this queue monitor	
		//return if it is missing or they differ
		if (lIP == null || !mDevice.ipComplies((String)lIP))
			return;
		
		//update the queue
		Object lKeyCode = normalizeCode(pEvent.get("CDID-Code"));
		
		// The code is normalized first so that 500-range codes take the same branch as their base
		// code; for example, 865 is handled like 365.
		if (STS_STATEHOST.equals(lKeyCode))
		{
			// Status of the CDI host has changed
			String lNewStatus = (String) lParameters.get("STATE");
			if ("OFFLINE".equals(lNewStatus))
			{
				//host went offline, fire a disconnect event and clear our local queue
				fireConnectionEvent(new D_TDeviceQueueMonitor.ConnectionEvent(this, 0));
				// The queue is cleared between the two events so that listeners of the later queue
				// event see it empty.
				mQueue.clear();				
				fireQueueEvent(new D_TDeviceQueueMonitor.QueueEvent(this, 3));
			}
			else if ("ONLINE".equals(lNewStatus))
			{
				//host got in online state again, just fire the event
				fireConnectionEvent(new D_TDeviceQueueMonitor.ConnectionEvent(this, 1));
			}
		}
		else if(STS_STATEJOB.equals(lKeyCode))
		{
			//New state of job
			Object lNewState = lParameters.get("STATE");
			// Job state events name the job by QID, while the other job events use ID. Jobs not in
			// mQueue are ignored.
			int lIndex = indexOf((String)lParameters.get("QID"));
			
			if(lIndex >= 0)
			{
				if("REMOVED".equals(lNewState) || "HOLD".equals(lNewState) || "HOLD-FAIL".equals(lNewState))
				{
					// Entries that move to REMOVED or a hold state leave the list, which matches
					// the hold filter applied on reload.
					Hashtable lEntry = (Hashtable) mQueue.remove(lIndex);
					fireQueueEvent(new D_TDeviceQueueMonitor.QueueEvent(this, 2, lIndex, lEntry));
				}
				else
				{
					Hashtable lOldEntry = (Hashtable)mQueue.get(lIndex);
					// A copy is edited so that lOldEntry, which is handed to listeners, keeps the
					// previous values.
					Hashtable lNewEntry = new Hashtable(lOldEntry);
					lNewEntry.put("STATE", lNewState);
					
					if("RUN".equals(lNewState))
					{
						// STARTED is the clock that the time-based progress estimate measures
						// from.
						lNewEntry.put("STARTED", Calendar.getInstance().getTime());
						
						mStartedQueueEntry = lNewEntry;
					}
					
					if("READY".equals(lNewState))
					{
						lNewEntry.remove("PRO");
					}
					else if("RUN-DONE".equals(lNewState) || "RUN-FAIL".equals(lNewState))
					{
						lNewEntry.put("PRO", "1000");
						
						mStartedQueueEntry = null;
					}
					
					mQueue.set(lIndex, lNewEntry);
					fireQueueEvent(new D_TDeviceQueueMonitor.QueueEvent(this, 1, lIndex, lNewEntry, lOldEntry));
				}
			}
		}
		else if(STS_JOBADD.equals(lKeyCode))
		{
			String lId = (String)lParameters.get("ID");
			if(lId != null)
			{
				int lIndex = indexOf(lId);
				if(lIndex == -1)
				{//not found, add it to our queue
					// The entry is rebuilt from the event parameters alone, so keys set earlier,
					// such as STARTED or PRO, are not carried over when an existing job is
					// replaced.
					Hashtable lNewEntry = new Hashtable(lParameters);
					lNewEntry.putAll(mDefaultQueueEntryAttributes);
					hoistQueueEntryAttributes(lNewEntry);
					lIndex = mQueue.size();
					// New jobs are appended at the end.
					mQueue.add(lIndex, lNewEntry);
					fireQueueEvent(new D_TDeviceQueueMonitor.QueueEvent(this, 0, lIndex, lNewEntry, null));
				}
				else
				{//change found, update it
					Hashtable lOldEntry = (Hashtable)mQueue.get(lIndex);
					Hashtable lNewEntry = new Hashtable(lParameters);
					lNewEntry.putAll(mDefaultQueueEntryAttributes);
					hoistQueueEntryAttributes(lNewEntry);
					mQueue.set(lIndex, lNewEntry);
					fireQueueEvent(new D_TDeviceQueueMonitor.QueueEvent(this, 1, lIndex, lNewEntry, lOldEntry));
				}
			}
		}
		else if(STS_JOBCHANGE.equals(lKeyCode))
		{
			int lIndex = indexOf((String)lParameters.get("ID"));
			if(lIndex >= 0)
			{
				String lNewPos = (String) lParameters.get("QPOS");
				String lNewState = (String) lParameters.get("QSTATE");
				
				// A move is a remove followed by an insert, each announced separately. QPOS must
				// lie between 0 and the size after removal, or Vector.add throws.
				Hashtable lOldEntry = (Hashtable)mQueue.remove(lIndex);
				fireQueueEvent(new D_TDeviceQueueMonitor.QueueEvent(this, 2, lIndex, lOldEntry));
				Hashtable lNewEntry = new Hashtable(lOldEntry);
				lNewEntry.put("STATE", lNewState);
				// Dropping PRO makes the moved job show no progress.
				lNewEntry.remove("PRO");
				Integer lNewIndex = Integer.valueOf(lNewPos);
				mQueue.add(lNewIndex, lNewEntry);
				fireQueueEvent(new D_TDeviceQueueMonitor.QueueEvent(this, 0, lNewIndex, lNewEntry, lOldEntry));
			}
		}
		else if(STS_PROGRESS.equals(lKeyCode))
		{
			// Only the head entry at index 0 is updated. Any PRO other than "-1" is stored
			// unchanged.
			String lPro = (String)lParameters.get("PRO");
			if(mQueue.size() > 0)
			{
				Hashtable lOldEntry = (Hashtable)mQueue.get(0);
				
				// "-1" carries no value, so a progress value is synthesized instead.
				if(lPro.equals("-1"))	
				{
					String lEstTime = (String)lOldEntry.get("ESTTIME");
					if(D_TCDIUtilities.isVersionPre14_1(mDevice) && lEstTime != null)
					{//time based progress for pre 14.1 hosts
						
						if("RUN".equals(lOldEntry.get("STATE")))
						{//calculate progress only when running
							
							Date lStarted = (Date)lOldEntry.get("STARTED");
							if(lStarted == null)	
							{
								//Remember when we started printing the job
								
								if(mStartedQueueEntry != null)
								{
									String lOldEntryId = (String)mStartedQueueEntry.get("ID");
									if(lOldEntryId != null && lOldEntryId.equals(lOldEntry.get("ID")))
									{//this is the same job as the last started queue entry
										lStarted = (Date)mStartedQueueEntry.get("STARTED");
									}
								}
								
								if(lStarted == null)
								{
									//start the clock now rather than leave the job stuck on zero percent
									lStarted = Calendar.getInstance().getTime();mStartedQueueEntry = lOldEntry;
								}
								
								// STARTED is stored on the current entry itself, not a copy, so
								// later progress events find it.
								lOldEntry.put("STARTED", lStarted);
							}
							
							//progress will reach 90% at expected finish time
							int lProgress = (int)((System.currentTimeMillis() - lStarted.getTime())/Integer.parseInt(lEstTime));
							
							//now slow down progress since we are over the cutoff
							int lCutoff = 1000 - 200;
							// The excess above 800 is squeezed. A raw 1000 gives an excess of 200,
							// a factor of 2 and a part done of 0.5, so 800+100 = 900. A raw 1400
							// gives a factor of 4 and 950, so the value approaches 1000 without
							// reaching it.
							if(lProgress>lCutoff)
							{
								int lOverTarget = lProgress - lCutoff;
								
								double lOverTargetPart = (double)lOverTarget/200;
								lOverTargetPart++;

								double lPartDone = 1/lOverTargetPart;
								
								lProgress = (int)(lCutoff + 200*(1-lPartDone));
								
							}
							
							lPro = String.valueOf(lProgress);
						}
						else
						{
							// When the job is not running, the stored PRO is kept. If there is
							// none, the event is dropped.
							lPro = (String)lOldEntry.get("PRO");//don't change as we are not running
							if(lPro==null)
								return;
						}
					}
					else
					{	
						//act as if the host only reports 10%,20,... in the update
						String lOldPro = (String)lOldEntry.get("PRO");
						if(lOldPro!=null)
						{
							// Each event adds 10, capped at 1000, so 990 becomes 1000 and then
							// stays there. With no prior PRO, progress starts at 10.
							Integer lNewPro = Integer.valueOf(lOldPro).intValue() + 10;
							if(lNewPro.intValue() > 1000)
								lNewPro = Integer.valueOf(1000);
							
							lPro = lNewPro.toString();
						}
						else
						{
							lPro = "10";
						}
					}
				}
				
				Hashtable lNewEntry = new Hashtable(lOldEntry);
				lNewEntry.put("PRO", lPro);
				mQueue.set(0, lNewEntry);
				fireQueueEvent(new D_TDeviceQueueMonitor.QueueEvent(this, 1, 0, lNewEntry, lOldEntry));
			}
		}
		else if(STS_REORDER.equals(lKeyCode))
		{
			// This does the same remove-and-insert as the job change branch, but keeps STATE and
			// PRO.
			int lIndex = indexOf((String)lParameters.get("ID"));
			if(lIndex >= 0)
			{
				String lNewPos = (String) lParameters.get("QPOS");
				
				Hashtable lOldEntry = (Hashtable)mQueue.remove(lIndex);
				fireQueueEvent(new D_TDeviceQueueMonitor.QueueEvent(this, 2, lIndex, lOldEntry));
				Hashtable lNewEntry = new Hashtable(lOldEntry);
				Integer lNewIndex = Integer.valueOf(lNewPos);
				mQueue.add(lNewIndex, lNewEntry);
				fireQueueEvent(new D_TDeviceQueueMonitor.QueueEvent(this, 0, lNewIndex, lNewEntry, lOldEntry));
			}
		}
	}
	
	/**
	 * Copies size information from the first SILines entry into top-level keys. For devices
	 * matched by isVersionPre14_1, it also divides ESTTIME by the maximum beam count.
	 */
	private void hoistQueueEntryAttributes(Hashtable<String, Object> pEntry)
	{
		String lSizeInfo;
		// A bad token ends parsing of the remaining tokens, but the ESTTIME step below still runs.
		try
		{
			Vector lSILines = (Vector) pEntry.get("SILines");
			//assume there's only one 'line' in this par with a UISIZEINFO
			if(lSILines!=null && lSILines.size()>0)
			{
				Hashtable lLineData = (Hashtable) lSILines.get(0);
				lSizeInfo = (String) lLineData.get("UISIZEINFO");
				if(lSizeInfo != null)
				{
					// UISIZEINFO is a ';'-separated list of name=value pairs, and tokens with no
					// '=' or an empty name are skipped. For example, plateSize=1030,800 yields
					// PLATE_WIDTH 1030.0 and PLATE_HEIGHT 800.0.
					String[] lTokens = lSizeInfo.split(";");
					int lIndex;
					String lAttr;
					for(String lToken:lTokens)
					{
						lIndex = lToken.indexOf("=");
						if(lIndex > 0)
						{
							lAttr = lToken.substring(0, lIndex);
							String lAttrVal = lToken.substring(lIndex+1);
							if("plateSize".equals(lAttr))
							{
								String[] lAttrVals = lAttrVal.split(",");
								if(lAttrVals.length == 2)
								{
									Double lPlateWidth = Double.valueOf(lAttrVals[0]);
									Double lPlateHeight = Double.valueOf(lAttrVals[1]);
									
									pEntry.put("PLATE_WIDTH", lPlateWidth);
									pEntry.put("PLATE_HEIGHT", lPlateHeight);
								}
							}
							else if("DueDate".equals(lAttr))
							{
								// DueDate is read as epoch milliseconds. Long.MAX_VALUE removes
								// any DUE_DATE instead of setting one.
								long lDueDate = Long.parseLong(lAttrVal);
								if(lDueDate != Long.MAX_VALUE) pEntry.put("DUE_DATE", new Date(lDueDate)); else pEntry.remove("DUE_DATE");
							}
						}
					}
				}
			}
			
				
		}
		catch(Exception eIgnore){eIgnore.printStackTrace();}
		
		//Adjust the estimated time with the max advance beams when a pre 14.1 CDI host is used
		try
		{
			if(D_TCDIUtilities.isVersionPre14_1(mDevice))
			{
				String lESTTIME = (String)pEntry.get("ESTTIME");
				if(lESTTIME != null)
				{
					String lADV = (String)pEntry.get("ADV");
					if(lADV != null && !lADV.isEmpty())
					{
						// 25.4 mm divided by ADV gives the thickness; for example, ADV 2540 gives
						// 0.01 mm.
						double lThicknessInMM = 25.4/Double.parseDouble(lADV);
						int lBeams = mProxy.getCDIMaxAdvBeams(mDevice.getId2(), lThicknessInMM);
						
						// Uses integer division, so ESTTIME 600 with 4 beams becomes 150. A zero
						// or negative beam count leaves ESTTIME unchanged.
						if(lBeams > 0)
							pEntry.put("ESTTIME", String.valueOf(Integer.parseInt(lESTTIME)/lBeams));
					}
				}
			}
		}
		catch(Exception eIgnore){eIgnore.printStackTrace();}
	}
	
	/**
	 * Returns the code as given when it is below 500, and otherwise a String 500 lower; for
	 * example, 840 becomes "340". A non-numeric code makes Integer.valueOf throw.
	 */
	private Object normalizeCode(Object pCode)
	{
		//translate 500 range codes back to default range
		Integer lCode = Integer.valueOf(String.valueOf(pCode));
		if(lCode<500)
			return pCode;
		else
			return String.valueOf(Integer.valueOf(lCode.intValue() - 500));
	}
}// D_TCDIQueueMonitor
