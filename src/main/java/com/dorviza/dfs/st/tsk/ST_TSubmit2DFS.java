/*
 * Hands merged plate files to a device over JMF. For each ticket input, Execute copies the file
 * into the DFS folder and builds its web address from iDFSWebAddress. It then posts a
 * SubmitQueueEntry to the device's JMFURL and, when a plate-handling listener is set, reports the
 * plate as waiting with the returned queue entry id. PrepareForRelaunch rewrites a ticket so that
 * a later Execute resubmits a plate file already in that folder. SetWebServerContext and
 * SetDEVProxy must be called before Execute.
 */
package com.dorviza.dfs.st.tsk;

import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_IIF;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_IReportListener;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TFlexoPlateWrapper;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TPlugIn;
import com.ralletor.bg.core.expose.Frip2JDF.fph.PL_TReportProducer;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.eventbroker.EB_IHandler;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.dorviza.dfs.mq.MQ_TPlugin;
import com.dorviza.server.dev.clt.DEV_TDevice;
import com.dorviza.server.dev.clt.DEV_TProxy;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Hashtable;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;

import org.apache.log4j.Logger;

/**
 * imgset.submit2dfs: submits a merged plate (the merge result XML, the ticket's input) to its
 * device. The result is put into the folder the JDF web interface serves as "DFS" (dfsroot); the
 * device (ticket parameter Device, found through the device proxy) is sent a JMF
 * SubmitQueueEntry naming its web address, at the device's "JMFURL" property. The plate-handling
 * listener hears the plate's state: ST10:WAITING when the device took it.
 */
public class ST_TSubmit2DFS extends TW_TTask
{
	private static final Logger sLogger=Logger.getLogger(ST_TSubmit2DFS.class);

	private boolean iAllowNonUniqueQID;
	private URL iDFSWebAddress;
	/**
	 * A URL string for the DFS folder, such as file:/data/dfs/, which both methods turn into a
	 * local path through toURI. It must be an absolute file URI, or the File constructor throws.
	 */
	private String iDFSRoot;
	private MQ_TPlugin iMQPlugin;
	private PL_TPlugIn iPLPlugin;
	private DEV_TProxy iDEVProxy;
	private DocumentBuilder iXMLParser;
	private EB_IHandler iPlateHandlingListener;
	private PL_TReportProducer iReportProducer;
	private PL_IReportListener iReportListener;

	public ST_TSubmit2DFS(AT_TTicket pTicket)
	{ super(pTicket); }

	public void setAllowNonUniqueQID(boolean pAllow)
	{ iAllowNonUniqueQID=pAllow; }
	public void SetWebServerContext(URL pDFSWebAddress,String pDFSRoot)
	{ iDFSWebAddress=pDFSWebAddress; iDFSRoot=pDFSRoot; }
	public void setMQPlugin(MQ_TPlugin pPlugin)
	{ iMQPlugin=pPlugin; }
	public void setPLPlugin(PL_TPlugIn pPlugin)
	{ iPLPlugin=pPlugin; }
	public void SetDEVProxy(DEV_TProxy pProxy)
	{ iDEVProxy=pProxy; }
	public void SetXMLParser(DocumentBuilder pParser)
	{ iXMLParser=pParser; }
	public void SetPlateHandlingListener(EB_IHandler pListener)
	{ iPlateHandlingListener=pListener; }
	public void setReportProducer(PL_TReportProducer pProducer)
	{ iReportProducer=pProducer; }
	public void setReportListener(PL_IReportListener pListener)
	{ iReportListener=pListener; }

	/**
	 * The ticket requeues the plate's existing merge result on its device; the separations
	 * cloned for it are named in the parameter PlateSeps.
	 */
	public void PrepareForRelaunch(AT_TTicket pTicket,PL_TFlexoPlateWrapper pFlexoPlate,Hashtable pPlateSeps) throws Exception
	{
		// The merge result is taken to lie under the plate's file name in the DFS folder, e.g.
		// file:/data/dfs/ and plate1.xml give /data/dfs/plate1.xml, which is where Execute copies
		// inputs.
		File result=new File(new File(new URL(iDFSRoot).toURI()),pFlexoPlate.getFileName());
		Vector<BG_TURL> inputs=new Vector<BG_TURL>();
		inputs.add(BG_TURL.LocalToBG_TURL(result.getPath()));
		pTicket.SetInputs(inputs);
		// MQ is always replaced, but Device only when the plate names one; otherwise the ticket
		// keeps the Device it already has.
		pTicket.Parameters().put("MQ",pFlexoPlate.getMQName());
		if(pFlexoPlate.getDevice()!=null) pTicket.Parameters().put("Device",pFlexoPlate.getDevice());
		// Only the keys of pPlateSeps are kept, in the hashtable's iteration order.
		pTicket.Parameters().put("PlateSeps",new Vector(pPlateSeps.keySet()));
	}

	public int Execute(AT_TTicket pTicket) throws Exception
	{
		String device=(String)pTicket.Parameters().get("Device");
		File dfs=new File(new URL(iDFSRoot).toURI());
		// Creates the folder and any missing parents so that the copy below has a target.
		dfs.mkdirs();
		for(BG_TURL in:pTicket.Inputs())
		{
			File src=new File(in.LocalName());
			File dst=new File(dfs,src.getName());
			// The copy is skipped when the input already lies in the DFS folder, as the single
			// input set by PrepareForRelaunch does.
			if(!dst.equals(src)) Files.copy(src.toPath(),dst.toPath(),StandardCopyOption.REPLACE_EXISTING);
			URL fileURL=new URL(iDFSWebAddress,src.getName());
			// The device is looked up again for each input, and an unknown id ends the ticket with
			// an exception once that input has been copied.
			DEV_TDevice dev=iDEVProxy.findDeviceByID(device);
			if(dev==null) throw new Exception("No device "+device);
			// The JMF Command ID is the task id prefixed by C.
			String qeID=SubmitQueueEntry((String)dev.getProperties().get("JMFURL"),fileURL,pTicket.TaskID());
			sLogger.info("Merged plate "+src.getName()+" submitted to "+dev.getName()+" as queue entry "+qeID);
			if(iPlateHandlingListener!=null)
			{
				// Tells the listener that the plate separation's state changed to waiting, and
				// carries the queue entry id and file name with the event.
				Hashtable ev=new Hashtable();
				ev.put(PL_IIF.sTypeKey,PL_IIF.sPLEventType);
				ev.put(PL_IIF.sOpKey,PL_IIF.sPlateSepStateChange);
				ev.put(PL_IIF.sNewValKey,PL_IIF.sStateWait);
				ev.put("QueueEntryID",qeID);
				ev.put("FileName",src.getName());
				iPlateHandlingListener.HandleEvent(ev);
			}
		}
		return sStatus_OK;
	}

	/**
	 * Posts a JMF SubmitQueueEntry for pFile to the device; returns the QueueEntryID it answers.
	 */
	private static String SubmitQueueEntry(String pJMFURL,URL pFile,String pTaskID) throws Exception
	{
		// The file's web URL goes into QueueSubmissionParams, and the whole message is sent as
		// UTF-8.
		String jmf="<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"+
				"<JMF xmlns=\"http://www.CIP4.org/JDFSchema_1_1\" SenderID=\"Frip2JDF\" Version=\"1.3\">"+
				"<Command ID=\"C"+pTaskID+"\" Type=\"SubmitQueueEntry\">"+
				"<QueueSubmissionParams URL=\""+pFile+"\"/></Command></JMF>";
		HttpURLConnection con=(HttpURLConnection)new URL(pJMFURL).openConnection();
		con.setDoOutput(true);
		con.setRequestMethod("POST");
		con.setRequestProperty("Content-Type","application/vnd.cip4-jmf+xml");
		try(OutputStream out=con.getOutputStream()) { out.write(jmf.getBytes(StandardCharsets.UTF_8)); }
		String answer;
		// Reading the answer completes the request, and HttpURLConnection throws an IOException
		// here for HTTP error statuses.
		try(InputStream in=con.getInputStream()) { answer=new String(in.readAllBytes(),StandardCharsets.UTF_8); }
		int i=answer.indexOf("QueueEntryID=\"");
		// The plate counts as refused unless the status is 200, the answer holds a QueueEntryID
		// attribute and it contains ReturnCode="0".
		if(con.getResponseCode()!=200||i<0||!answer.contains("ReturnCode=\"0\""))
			throw new Exception("Device refused the plate: "+answer);
		// The value starts 14 characters after the match, the length of QueueEntryID=", e.g. an
		// answer holding QueueEntryID="q7" returns q7, up to the next quote.
		return answer.substring(i+14,answer.indexOf('"',i+14));
	}
}
