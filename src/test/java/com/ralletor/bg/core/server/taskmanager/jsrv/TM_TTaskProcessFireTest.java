package com.ralletor.bg.core.server.taskmanager.jsrv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.stubs.StubProcesses;
import com.ralletor.bg.stubs.fs.FS_TFileServer;
import com.ralletor.bg.stubs.logon.LOGON_TServers;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Hashtable;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The shipped default tickets (stubs/tickets) of task processes that the shipped config tree gives a
 * task server of their own (Servers/BGMD/Servers, Tasks/Instances/<task>/Hosts): fired at the
 * TaskManager, the BGMD starts that server under its name and the task runs there.
 */
public class TM_TTaskProcessFireTest
{
	private static StubProcesses	sRun;

	private static TM_TProxy		sTM;

	@BeforeClass
	public static void start() throws Exception
	{
		sRun = new StubProcesses(null);
		sRun.StartBGMD().StartCFS().StartEventBroker()
				.StartServer("LogonServer", LOGON_TServers.class.getName())
				.StartServer(FS_TFileServer.sServerName, FS_TFileServer.class.getName())
				.StartServer("LogServer", "com.ralletor.bg.core.server.log.Log_TServer")
				.StartServer("TaskManager", TM_TServer.class.getName());
		sTM = new TM_TProxy(StubProcesses.sHost);
	}

	@AfterClass
	public static void stop() throws Exception
	{
		if (sTM != null)
		{
			sTM.CancelConnection();
		}
		if (sRun != null)
		{
			sRun.close();
		}
	}

	/** The XMP of the input PDF: its four process inks, as the file server reads them. */
	private static final String	sInksXMP	= "<?xpacket begin=\"\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>"
			+ "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
			+ "<rdf:Description rdf:about=\"\" xmlns:egGr=\"urn:egGr\" xmlns:egInk=\"urn:egInk\"><egGr:inks><rdf:Seq>"
			+ Ink("Cyan", "0", "1", "1") + Ink("Magenta", "1", "0", "1") + Ink("Yellow", "1", "1", "0") + Ink("Black", "0", "0", "0")
			+ "</rdf:Seq></egGr:inks></rdf:Description></rdf:RDF></x:xmpmeta><?xpacket end=\"w\"?>";

	private static String Ink(String name, String r, String g, String b)
	{
		return "<rdf:li rdf:parseType=\"Resource\"><egInk:name>" + name + "</egInk:name><egInk:book>Process</egInk:book>"
				+ "<egInk:r>" + r + "</egInk:r><egInk:g>" + g + "</egInk:g><egInk:b>" + b + "</egInk:b></rdf:li>";
	}

	/** Fires the task's shipped default ticket with a PDF (with its inks in XMP) as input and waits for its end. */
	private static Hashtable<String, Object> Fire(String task) throws Exception
	{
		AT_TTicket ticket;
		try (FileInputStream in = new FileInputStream(new File(StubProcesses.Root(), "stubs/tickets/" + task + ".ticket")))
		{
			ticket = (AT_TTicket)new BG_THumanReadableInputStream(in).ReadObject();
		}
		File pdf = new File(sRun.DataRoot(), task + ".pdf");
		try (PDDocument doc = new PDDocument())
		{
			doc.addPage(new PDPage());
			PDMetadata xmp = new PDMetadata(doc);
			xmp.importXMPMetadata(sInksXMP.getBytes("UTF-8"));
			doc.getDocumentCatalog().setMetadata(xmp);
			doc.save(pdf);
		}
		ticket.Inputs().addElement(BG_TURL.LocalToBG_TURL(pdf.getPath()));
		return TM_TTaskRunTest.Wait(sTM, sTM.CreateTask(ticket));
	}

	private static String Log(Hashtable<String, Object> info) throws Exception
	{
		return TM_TTaskRunTest.Log(sRun, info);
	}

	@Test
	public void aTaskProcessRunsOnTheServerNamedForIt() throws Exception
	{
		// forktask: FRK_TTask registers under its -Dbgm.servername and stops at its licence
		Hashtable<String, Object> info = Fire("forktask");
		assertEquals(info + sRun.Output("BGMD"), "6", info.get("State"));
		assertTrue(sRun.Output("BGMD"), sRun.Output("BGMD").contains("registered forktask-1"));
		assertEquals(info.toString(), "3", String.valueOf(info.get("ExecState")));
		assertTrue(Log(info), Log(info).contains("TW_ENoLic: forktask"));
	}

	/**
	 * Fires an expose kind's ticket and checks that it ran on its server, taken in through its
	 * device's queue (else "Queue not configured for device"): its first steps count the PDF's pages
	 * (file server, NrPages) and ask the file server for the inks its XMP names; a PDF is pre-ripped
	 * (file server, Type), and that step's engine has no queue at the TaskManager.
	 */
	private static void AssertEndsAtItsPreRip(String task, String server, String device) throws Exception
	{
		Hashtable<String, Object> info = Fire(task);
		assertEquals(info + sRun.Output("BGMD"), "6", info.get("State"));
		assertTrue(sRun.Output("BGMD"), sRun.Output("BGMD").contains("registered " + server + "-1"));
		assertEquals(info.toString(), device, info.get("DeviceName"));
		assertEquals(info.toString(), "4", String.valueOf(info.get("ExecState")));
		assertTrue(Log(info), Log(info).contains("added ticket for batchbrix.prerip subtask"));
		assertTrue(Log(info), Log(info).contains("Queue not configured for task batchbrix.prerip"));
	}

	@Test
	public void anExposeKindRunsOnItsServerThroughItsDevicesQueue() throws Exception
	{
		// fripb names the device MegaSetter1 (queue MegaSetter1Queue), run by EXP_TGRSTask registered as frip
		AssertEndsAtItsPreRip("fripb", "frip", "MegaSetter1");
	}

	@Test
	public void aProofAsksTheColourEngineForItsInksBooksAndGoesOnAsItsSiblings() throws Exception
	{
		// fripproof names the device Proofer Output1, run by EXP_TGRSProofTask registered as
		// fripproof; it first asks the colour engine whether the book of the inks the PDF's XMP
		// names (Process) is a PantoneLIVE one: not, as no ink book is configured
		AssertEndsAtItsPreRip("fripproof", "fripproof", "Proofer Output1");
		String cms = new String(Files.readAllBytes(new File(sRun.DataRoot(), "run/BGCMS.log").toPath()), "UTF-8");
		assertTrue(cms, cms.contains("BGCMS: IsPantoneLIVEBook"));
	}
}
