package com.ralletor.bg.core.server.elm.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.gen.db.DB_TFSDB;
import com.ralletor.bg.stubs.StubProcesses;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Date;
import java.util.Vector;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The job plug-in answers its proxy only with the licence feature fljobenabled, which the stand-in
 * refuses (ELM_TServerTest): this starts behind that check, at the job database layer the plug-in
 * then uses, on an embedded Derby database with the tables of stubs/db.
 */
public class J_TDBTest
{
	private File dir;
	private DB_TFSDB db;

	@Before
	public void startDatabase() throws Exception
	{
		dir = Files.createTempDirectory("jtdb").toFile();
		System.setProperty("derby.stream.error.file", new File(dir, "derby.log").getPath());
		System.setProperty("db.xml", new File(StubProcesses.Root(), "stubs/db").getPath());
		System.setProperty("db.url", "jdbc:derby:" + new File(dir, "jobs").getPath() + ";create=true");
		System.setProperty("db.dbms", "Derby");
		try
		{
			BG_TTree dbms = new BG_TTree();
			dbms.Add("IdentityWord", new BG_TTree("STANDARD"));
			dbms.Add("CLOB", new BG_TTree("STANDARD"));
			db = new DB_TFSDB(new BG_TTree(), new BG_TTree(), dbms);
		}
		finally
		{
			System.clearProperty("db.url");
			System.clearProperty("db.dbms");
		}
		db.DoSetup();
		assertTrue(db.WaitUntilStarted(30000) && db.WaitUntilReachable(1000));
	}

	@After
	public void closeDatabase() throws Exception
	{
		db.CloseDown(false);
		try (Stream<Path> s = Files.walk(dir.toPath()))
		{
			s.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		}
	}

	@Test
	public void jobCreatedAndListed() throws Exception
	{
		J_TDB jobs = new J_TDB(db);
		assertTrue(jobs.IsOK());
		J_TJobWrapper job = new J_TJobWrapper();
		job.setName("Job1");
		job.setCreationDate(new Date());
		String jid = jobs.CreateJob(job, true);
		assertNotNull(jid);
		assertEquals("Job1", jobs.GetJobInfo(jid).getName());
		Vector all = jobs.JQueryAll(null, null, null);
		assertEquals(1, all.size());
		assertEquals(jid, ((J_TJobWrapper) all.get(0)).getJID());
	}

	/** A creation date cleared after it held a value is written as NULL, and the other columns with it. */
	@Test
	public void clearedCreationDateIsUpdated() throws Exception
	{
		J_TDB jobs = new J_TDB(db);
		J_TJobWrapper job = new J_TJobWrapper();
		job.setName("Job1");
		job.setCreationDate(new Date());
		String jid = jobs.CreateJob(job, true);
		J_TJobWrapper read = jobs.GetJobInfo(jid);
		read.ClearDirtyFlags();
		read.setCreationDate(null);
		read.setDescription("cleared");
		jobs.UpdateJob(jid, read.GetColsToUpd());
		assertNull(jobs.GetJobInfo(jid).getCreationDate());
		assertEquals("cleared", jobs.GetJobInfo(jid).getDescription());
	}
}
