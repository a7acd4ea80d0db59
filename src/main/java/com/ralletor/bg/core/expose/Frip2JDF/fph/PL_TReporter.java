/*
 * Runs queued report requests for flexo plates on one background daemon thread. Callers configure
 * the reporter through the setters and then call Submit with a command and a plate id; Submit
 * queues the pair and starts the thread if none is running. The thread pulls each entry, loads the
 * plate from the plate database and has a fresh report producer write the reports. After an
 * exposure, the inner cutting handler may also write a cutting request XML file. Cutting responses
 * later update the plate's cut state and queue a cutting report through the same queue.
 */
package com.ralletor.bg.core.expose.Frip2JDF.fph;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Observable;
import java.util.Observer;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

class PL_TReporter implements Runnable
{

    /**
     * Log4j Logger object 
     */
    private static Logger sLogger =
    		Logger.getLogger( PL_TReporter.class );

    /**
     * The SimpleQueue and the two format factories are created here; the database, parser, proxies
     * and listener must be set through the setters before the first Submit.
     */
    PL_TReporter( boolean hasLic )
    {
    	iCutWFHandler = new TCutWFHandler( hasLic );

        iSimpleDateFmt = new SimpleDateFormat("yyyyMMddHHmmss");
        
    	iFac = TransformerFactory.newInstance();
    	
    	iQueue = new SimpleQueue( 100, 20 );
    }

    void setDB( PL_TDB db )
    {
    	iPlateDB = db;
    }
    
    void setStaticWebURI( URI thePath)
    {
    	iStaticWebURI = thePath;
    }
	
	void setXMLParser( DocumentBuilder parser )
	{
		iXMLParser = parser;
	}
	
	void setJobProxy( J_TProxy proxy )
	{
		iJobProxy = proxy;
	}
	
	void setReportListener( PL_IReportListener reportListener )
	{
		iReportListener = reportListener;
	}

	void setCFSProxy( CFS_TProxy proxy )
	{
		iCFSProxy = proxy;
	}
	
	void setMQConfigTree( BG_TTree tree )
	{
		iMQConfigTree = tree;
	}
	
	/**
	 * Requests are dropped once Stop has cleared iContinue. Each entry holds a two-element array:
	 * index 0 is the command ("E" or "C") and index 1 is the plate id, which PullFromQueue reads
	 * back in that order.
	 */
	void Submit( String cmd, String id )
	{
		if (iContinue)
		{
		    String[] arr = new String[2];
		    arr[0] = cmd;
		    arr[1] = id;
			iQueue.AddQueueEntry( new SimpleQueueEntry( arr ) );
			
			Start();
		}
	}
	
	/**
	 * A thread is created only while iThread is null; run sets it back to null when it ends, so a
	 * later Submit can start a new one.
	 */
	void Start()
	{
		if (iThread == null)
		{
			iContinue = true;
			iThread = new Thread( this, "PL_TReporter" );
			iThread.setDaemon( true );
			iThread.start();
		}
	}
	
	/**
	 * Stopping the queue ends run's first loop; run then drains any entries still queued.
	 * notifyAll wakes callers blocked in WaitUntilDone so they re-check iThread.
	 */
	synchronized void Stop()
	{
    	iContinue = false;
    	iQueue.StopWorking();

    	notifyAll();
	}
	
	/**
	 * A positive timeout waits at most once. A zero timeout waits with no limit and loops until
	 * run has cleared iThread and called notifyAll.
	 */
	synchronized void WaitUntilDone( long inMilliSec )
	{
		while (iThread != null)
		{
			try
			{
				wait( inMilliSec );
				// With a timeout, wait only once; otherwise wait until the thread is gone
				if (inMilliSec > 0)
				{
					break;
				}
			}
			catch (Throwable ex)
			{
			}
		}
	}
	
	/**
	 * Fetches lazily and at most once per instance: the merge queue config tree is loaded from the
	 * config server only when no tree was set and a proxy exists; fetch errors are logged and
	 * leave the tree null.
	 */
	private void initialize()
	{
		if (iMQConfigTree == null && iCFSProxy != null)
		{
    		synchronized (this)
    		{
    			try
    			{
	    			iMQConfigTree = (BG_TTree)iCFSProxy.Get( "Resources/PilotPlus/MergeQueueSetup" );
    			}
    			catch (Throwable ex)
    			{
    				sLogger.error( "Problem fetching config info at Resources/PilotPlus/MergeQueueSetup", ex );
    			}
    		}
		}
		
		if (iDatatypeFactory == null)
		{
			try
			{
				iDatatypeFactory = DatatypeFactory.newInstance();
			}
			catch (Throwable e)
			{
				sLogger.error( "Problem ", e );
			}
		}
	}
	
	/**
	 * Depends on initialize having produced a config tree whose OutputFolder child is a BG_TURL;
	 * its local path is returned as a file URI string.
	 */
	private String getBaseFolder() throws Exception
	{
		this.initialize();
		
		BG_TURL base = (BG_TURL)iMQConfigTree.GetDataOfChild( "OutputFolder" );
		return(new File(base.LocalName()).toURI().toString());
	}
	
	/**
	 * A new producer is built for every request and gets the current collaborators, including the
	 * config tree that initialize may just have loaded.
	 */
	PL_TReportProducer createReportProducer()
	{
		this.initialize();
		PL_TReportProducer result = new PL_TReportProducer();
		
		result.setDB( iPlateDB );
		result.setXMLParser( iXMLParser );
		result.setJobProxy( iJobProxy );
		result.setCFSProxy( iCFSProxy );
		result.setMQConfigTree( iMQConfigTree );
		result.setTransformerFactory( iTransformerFactory );
		result.setReportListener( iReportListener );
		result.setStaticWebURI( iStaticWebURI );
		
		return(result);		
	}

	/**
	 * Run method, handles the queued report requests  
	 */
	@Override
	public void run()
	{
		boolean bShouldContinue = true;

		// The first loop ends when the queue stops being active or when PullFromQueue reports that
		// the queue is no longer active.
		while (bShouldContinue && iQueue.IsActive()) // 1st while loop until StopWorking
		{
			bShouldContinue = PullFromQueue();
		}
		
		// Entries queued before Stop would otherwise be lost, so the queue is reactivated only to
		// drain them; the loop ends when the queue is empty.
		if (!iQueue.IsEmpty()) // Second pass, handle what is still left in the queue
		{
			iQueue.StartWorking();
			
			while (!iQueue.IsEmpty())
				
				PullFromQueue();	
		}
		
		// Clearing iThread and notifying under the monitor is what releases WaitUntilDone.
		synchronized( this )
		{
			iThread = null;
		
			notifyAll();
		}
	}
	
	/**
	 * Returns false only when the queue throws SimpleQueueNotActiveException. Every other failure
	 * is logged with the plate id in desc and the loop goes on. Entries are consumed and skipped
	 * when no database is set or the plate id is unknown.
	 */
	private boolean PullFromQueue()
	{
		boolean ret = true;
		SimpleQueueEntry entry = null;
		String desc = "";
		
		try
		{
			entry = iQueue.GetHeadEntry();
			
			if (entry == null)
				return(ret);

			if (iPlateDB != null)
			{
				String[] arr = (String[])entry.GetTaskDescription();
				String cmd = arr[0];
				String flexoId = arr[1];
				PL_TFlexoPlateWrapper wrtFlexoPlate = null;
	
				desc = "Problem handling "+flexoId;
				wrtFlexoPlate = iPlateDB.FetchFlexoPlate( flexoId );				
				if (wrtFlexoPlate != null )
				{
					PL_TReportProducer rpProducer = createReportProducer();
					try
					{
						// For exposures the collector gathers job folders while the reports are
						// made, and the resulting job URL is then handed to the cutting workflow.
						if ("E".equals(cmd)) // Exposure
						{
							TFolderCollector folderCollector = new TFolderCollector();
							BG_TURL jobUrl = null;
							
							rpProducer.WhenFlexoPlateHandled( wrtFlexoPlate, cmd, iReportPerPlate, iReportPerGroup, iReportPerJob, folderCollector );
							jobUrl = folderCollector.getJobUrl();
							
							iCutWFHandler.whenFlexoPlateExposed( wrtFlexoPlate, rpProducer, jobUrl );
						}
						else if ("C".equals(cmd)) // Cutting
						{
							rpProducer.WhenFlexoPlateHandled( wrtFlexoPlate, cmd, iReportPerPlate, false, false, null ); // Only the plate report
						}
						else
						{
							sLogger.error("Unsupported cmd: "+cmd);
						}
					}
					catch (Throwable ex)
					{
						sLogger.error(desc, ex);
					}
				}
			}
		}
        catch (SimpleQueueNotActiveException e)
		{
			ret = false;
		}
		catch (Throwable ex)
		{
			sLogger.error(desc, ex);
		}
		
		return(ret);
	}
	
	/**
	 * Creates cutting requests for exposed merged plates and maps cutting responses to cut states;
	 * iHasLic gates request creation only.
	 */
	class TCutWFHandler
	{
		TCutWFHandler( boolean hasLic )
		{
			iHasLic = hasLic;
		}

		/**
		 * Returns without output unless all hold: the license flag is set, the exposure state is
		 * "MP:EXP", both the cutting workflow and the cutting file name are non-empty, and that
		 * file exists in the plate's disk folder.
		 */
		private void whenFlexoPlateExposed( PL_TFlexoPlateWrapper flexoPlateWr, PL_TReportProducer _rpProducer, BG_TURL jobUrl ) throws Exception
		{
			if (!iHasLic)
			{
				return;
			}
			
			if (!"MP:EXP".equals(flexoPlateWr.getExpState()))
			{
				return;
			}
			
			String cutWF = flexoPlateWr.getCutWF();
			if (cutWF == null || cutWF.length() <= 0)
			{
				return;
			}
			
			String cutF = flexoPlateWr.getCutF();
			if (cutF == null || cutF.length() <= 0)
			{
				return;
			}
			
			// getBaseFolder runs initialize first, so iDatatypeFactory is ready before d2Str is
			// called below.
			File mpFolder = flexoPlateWr.calcDiskFolder( getBaseFolder(), iStaticWebURI, false );
			File cutFile = new File( mpFolder, cutF );
			if (!cutFile.exists())
			{
				sLogger.error( "Problem initiating Cutting WF for MergedPlate with unexisting cutting file: "+cutFile );
				return;
			}
			
			{
				Date 		now = new Date();			
				// The timestamp uses the yyyyMMddHHmmss pattern, so requests for the same plate
				// only share a name if made within the same second.
				File 		reportFile = new File( mpFolder, "cuttingrequest_"+iSimpleDateFmt.format( now )+".xml" );

				BG_TURL 	reportURL = BG_TURL.LocalToBG_TURL( reportFile.toString() );
				BG_TURL 	cutURL = BG_TURL.LocalToBG_TURL( cutFile.toString() );

				Document 	document = PrepareNewDocument();
				Element 	allOrdersElem;
				Element 	orderElem;
				Element 	jobElem;

				allOrdersElem = document.createElement("CuttingRequest");
				document.appendChild( allOrdersElem );

				
				allOrdersElem.setAttribute( "id", flexoPlateWr.getFlexoId() );
				allOrdersElem.setAttribute( "Created", d2Str( now ) );
				
				// resolve("../CUT/MP/") replaces the last segment of the static web URI and goes
				// up one level: a base ending ".../a/b/" becomes ".../a/CUT/MP/", with the plate
				// id appended.
				addElement( allOrdersElem, "ReturnURL", iStaticWebURI.resolve("../CUT/MP/").toString()+flexoPlateWr.getFlexoId(), null, null ); 

				orderElem = addElement( allOrdersElem, "Jobs", null, null, null );		
				
				jobElem = addElement( orderElem, "Job", null, "id", flexoPlateWr.getFlexoId() );
				
				addElement( jobElem, "File", cutURL.toString2(), null, null );
				addElement( jobElem, "Quantity", "1", null, null );
				addElement( jobElem, "DueDate", d2Str(flexoPlateWr.getDue()), null, null );

				
				{
					// The plate report is embedded inside the Job element of the request.
					_rpProducer.IncludePlateReport( jobElem, flexoPlateWr, true );	
				}
				
				Doc2File( document, reportFile );

				if (iReportListener != null)
				{
			    	// The "rc@@" prefix is put in front of the plate id that is passed with the
			    	// report URL to the listener.
			    	iReportListener.WhenReportGenerated( reportURL, "rc@@"+flexoPlateWr.getFlexoId(), iMQConfigTree, jobUrl );
				}
			}
			
		}

		/**
		 * SUCCESS maps to STC30:DONE_OK and CANCELED to STC80:DONE_CANCELED; both are compared
		 * ignoring case. Any other text becomes STC50:DONE_ERROR without a new cutting report. The
		 * cut state is always stored with the current time.
		 */
		String ProcessCuttingResponse( String inFlexoId, String inResponse ) throws Exception
		{
			String cutState = "STC50:DONE_ERROR";
			boolean bTryAgain = false;
			
			if ("SUCCESS".equalsIgnoreCase(inResponse))
			{
				cutState = "STC30:DONE_OK";
				bTryAgain = true;
			}
			else if ("CANCELED".equalsIgnoreCase(inResponse))
			{
				cutState = "STC80:DONE_CANCELED";
				bTryAgain = true;
			}
			
			{
				Date now = new Date();
					
				iPlateDB.UpdateFlexoPlateCutState( inFlexoId, cutState, now );
			}
			
			if (bTryAgain)
			{
				Submit( "C", inFlexoId );
			}
			
			return(null);
		}
		
	    String ProcessCuttingResponse( String inFlexoId, Document inResponse )
		{
			return "not Implemented yet";
		}
		
		/**
		 * Reads the text of the Status field. Unknown statuses keep STC50:DONE_ERROR. Only the
		 * three final states (error, OK, canceled) get a timestamp and queue a "C" request;
		 * in-progress states such as STARTED store a null time.
		 */
		String ProcessCuttingResponse( String inFlexoId, JsonNode inResponse )  throws Exception
		{
			String cutState = "STC50:DONE_ERROR";
			boolean bTryAgain = false;
			Date now = null;
			String status = inResponse.get("Status").textValue();
			
			if ("FINISHED".equalsIgnoreCase( status ))
			{
				cutState = "STC30:DONE_OK";
			}
			else if ("ABORTED".equalsIgnoreCase( status ))
			{
				cutState = "STC80:DONE_CANCELED";
			}
			else if ("STARTED".equalsIgnoreCase( status ))
			{
				cutState = "STC20:STARTED";
			}
			else if ("SUSPENDED".equalsIgnoreCase( status ))
			{
				cutState = "STC25:SUSPENDED";
			}
			else if ("READY_FOR_PRODUCTION".equalsIgnoreCase( status ))
			{
				cutState = "STC15:READYFORPROD";
			}
			else if ("NOT_READY_FOR_PRODUCTION".equalsIgnoreCase( status ))
			{
				cutState = "STC05:NOTREADYFORCUTTING";
			}
			else if ("WAITING_FOR_VERIFICATION".equalsIgnoreCase( status ))
			{
				cutState = "STC10:WAITING";
			}

			if ("STC50:DONE_ERROR".equals(cutState) || "STC30:DONE_OK".equals(cutState) || "STC80:DONE_CANCELED".equals(cutState))
			{
				now = new Date();
				bTryAgain = true;
			}
					
			iPlateDB.UpdateFlexoPlateCutState( inFlexoId, cutState, now );
			
			if (bTryAgain)
			{
				Submit("C", inFlexoId );
			}
			
			return(null);
		}
		
		/**
		 * The parser is a shared instance, so document creation is serialized on it.
		 */
		private Document PrepareNewDocument()
		{
			Document 	result = null;
			
			// XML parser is not thread safe so we need to synchronize the access
			
			synchronized (iXMLParser)
			{
				result = iXMLParser.newDocument();
			}
			
			return(result);
		}

		/**
		 * The attribute is only set when propName is non-null; text is added as a child text node.
		 */
		private Element addElement( Element target, String localName, String text, String propName, String propValue )
		{
			Document 	theDocument = target.getOwnerDocument();
			Element 	elem = theDocument.createElement( localName );
			
			target.appendChild( elem );
			
			if (text != null)
			{
				elem.appendChild( theDocument.createTextNode( text ) );
			}
			
			if (propName != null)
			{
				elem.setAttribute( propName, propValue );
			}
			
			return( elem );
		}

		/**
		 * The output is indented, and the stream is closed in finally even when the transform
		 * fails.
		 */
		private void Doc2File( Document doc, File outPut ) throws Exception
		{
			BufferedOutputStream 	aStream = null;
			
	        try 
	        {
	        	Transformer transformer = iFac.newTransformer();
        		transformer.setOutputProperty( OutputKeys.INDENT, "yes" );
    	        
    	        FileOutputStream stream = new FileOutputStream( outPut );
    	        aStream = new BufferedOutputStream( stream, 8192 );
    	        DOMSource source = new DOMSource( doc );
    	        StreamResult result = new StreamResult( aStream );
    	        transformer.transform( source, result );
    	        
    	        aStream.flush();
    	        
	        }
	        finally
	        {
	        	if (aStream != null)
	        	{
	           		aStream.close();	
	            }
	        }
		}
		
		/**
		 * A null date yields the current time, since a new GregorianCalendar starts at now. The
		 * result is an XML Schema dateTime string.
		 */
		private String d2Str( Date inDate )
		{
	    	GregorianCalendar cal = new GregorianCalendar();
	    	
	    	if (inDate != null)
	    	{
	    		cal.setTime( inDate );
	    	}
	    	
	    	return( iDatatypeFactory.newXMLGregorianCalendar(cal).toXMLFormat() );
		}
		
		private boolean iHasLic;
	}

	TCutWFHandler 			iCutWFHandler;
	
	private DatatypeFactory iDatatypeFactory;
	private SimpleDateFormat iSimpleDateFmt;
    private TransformerFactory	iFac; 
    
	/**
	 * Flags passed to the producer for exposures; cutting requests ignore the group and job flags
	 * and pass false.
	 */
	private boolean iReportPerGroup = false;
	private boolean iReportPerJob = true;
	private boolean iReportPerPlate = true;
	
	private Thread iThread;
	private SimpleQueue iQueue;
	/**
	 * Cleared by Stop and set again by Start only when a new thread is created.
	 */
	private boolean iContinue = true;
	
	private URI 	 			iStaticWebURI;
	private PL_TDB		 			iPlateDB;
	/**
	 * This separate factory goes to report producers; iFac is used only by Doc2File.
	 */
	private TransformerFactory 	iTransformerFactory = TransformerFactory.newInstance();
	private DocumentBuilder 	iXMLParser;
	private J_TProxy 			iJobProxy;
	private CFS_TProxy 			iCFSProxy;
	private BG_TTree 			iMQConfigTree;
	private PL_IReportListener 	iReportListener;

	
    /**
     * Observer that collects distinct folder URLs from plate separation wrappers that are not test
     * strips; other arguments and lookup errors are ignored.
     */
    private static class TFolderCollector implements Observer
    {
    	private ArrayList<BG_TURL>	iFolderList = new ArrayList<BG_TURL>( 15 );

    	TFolderCollector()
    	{
    		
    	}
    	
		@Override
		public void update( Observable o, Object arg )
		{
			if (arg instanceof PL_TPlateSepWrapper)
			{
				PL_TPlateSepWrapper wr = (PL_TPlateSepWrapper)arg; 
				
				try
				{
					if (!wr.isTestStrip())
					{
						BG_TURL folderURL = wr.getFolderUrl();
						
						if (folderURL != null && !iFolderList.contains( folderURL ))
						{
							iFolderList.add( folderURL );
						}
					}
				}
				catch (Throwable e)
				{
					// Ignored, the folder URL is optional
				}
			}
		}
		
		/**
		 * One folder is returned as is. With several folders, the loop keeps the one for which
		 * IsAncestorOf holds over the rest: for folders A and A/B, in either order, A is returned.
		 * If two folders do not satisfy IsAncestorOf in either direction, as with A/B and A/C, the
		 * result is null. An empty list also gives null.
		 */
		BG_TURL getJobUrl()
		{
			BG_TURL result = null;
			
			if (iFolderList.size() == 1)
			{
				result = iFolderList.get( 0 );
			}
			else // If all folders lie on one branch, take the outermost one
			{
				BG_TURL tmp = null;
				
				for (BG_TURL current:iFolderList)
				{
					if (tmp == null)
					{
						tmp = current;
					}
					else if (tmp.IsAncestorOf( current ))
					{
						// Ok, current is kid to tmp
					}
					else // Try the reverse
					{
						if (current.IsAncestorOf( tmp ))
						{
							tmp = current;
						}
						else // More than one leaf, cannot decide
						{
							tmp = null;
							break;
						}
					}
				}
				
				result = tmp;
			}
			
			return(result);
		}
    	
    }
}
