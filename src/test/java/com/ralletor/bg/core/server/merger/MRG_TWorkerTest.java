package com.ralletor.bg.core.server.merger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.File;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/**
 * The Merger's worker with its merge database file (MRG_TDBRecordsFile), as the merger server
 * sets them up: pools kept in the file, masters made outside the Merger, and the hand-off of the
 * worker to other threads.
 */
public class MRG_TWorkerTest
{
	/** A merger server on a fresh merge database file in a new folder. */
	private static MRG_TBGMMergerServer Server(File folder) throws Exception
	{
		MRG_TBGMMergerServer server = new MRG_TBGMMergerServer("merge");
		server.SetDataBase(new MRG_TDBRecordsFile(new File(folder, "merge.db").getPath(), 20, 100));
		return server;
	}

	/** A film as the merger monitor makes it, holding the given entry. */
	private static Vector Master(MRG_TEntry entry)
	{
		MRG_TMergerResult film = new MRG_TMergerResult(1, 8000000, 10000000);
		film.AddEntry(entry, new MRG_TMergePosition(0, 0, 0));
		film.SetDescription("film " + entry.GetId());
		Vector batch = new Vector();
		batch.addElement(film);
		return batch;
	}

	private static MRG_TEntry Exposure(MRG_TMergeDBFrontEnd db, MRG_TPool pool, String name)
		throws Exception
	{
		return db.CreateEntry(pool, new BG_TURL("file://localhost/tmp/" + name + ".grs"), name,
				new Vector(), 1, null, 4000000, 3000000, true, new Hashtable(), name, "n", false, 0);
	}

	@Test
	public void poolReadBackFromTheDatabaseFileKeepsItsMaximumHeight() throws Exception
	{
		File folder = Files.createTempDirectory("merge").toFile();
		MRG_TBGMMergerServer server = Server(folder);
		MRG_TDevice device = server.iMergeDB.CreateDevice("DImagesetter1");
		String id = server.iMergeDB.CreatePool(device, 8000000, 10000000, false, null, 1.0, 1.0,
				new Hashtable(), false, false, 1).GetId();
		server.iMergeDB.Commit(true);

		// as after a restart of the Merger: the pool comes from the file
		MRG_TDBRecordsFile file = new MRG_TDBRecordsFile(new File(folder, "merge.db").getPath(), 20, 100);
		MRG_TPool pool = file.GetPool(id);
		assertEquals(8000000, pool.GetVSize());
		assertEquals(8000000, pool.GetMaxHeight());
	}

	@Test
	public void mastersGivenInTwoBatchesAreAllProcessed() throws Exception
	{
		MRG_TBGMMergerServer server = Server(Files.createTempDirectory("merge").toFile());
		MRG_TMergeDBFrontEnd db = server.iMergeDB;
		MRG_TPool pool = db.CreatePool(db.CreateDevice("DImagesetter1"), 8000000, 10000000, false,
				null, 1.0, 1.0, new Hashtable(), false, false, 1);
		MRG_TEntry first = Exposure(db, pool, "first");
		MRG_TEntry second = Exposure(db, pool, "second");
		Integer owner = Integer.valueOf(7);
		MRG_TWorker worker = server.iWorker;
		worker.GetTaskQueue().StartWorking();

		// the merger monitor locks the pool and hands over its films twice before a rundown
		server.LockPool(owner, pool.GetId());
		server.GenerateRipRequest(owner, pool.GetId(), Master(first));
		server.GenerateRipRequest(owner, pool.GetId(), Master(second));
		worker.EmptyToDoQueue();
		worker.MergePooles();

		assertTrue(pool.GetEntries().isEmpty());
		int films = 0;
		for (Object request : (Vector) worker.StreamState().get("ToBeTicketed"))
		{
			films += ((MRG_TRipRequest) request).GetMergerResults().length;
		}
		assertEquals(2, films);
	}

	@Test
	public void workerWaitsUntilEveryOtherThreadHasReleased() throws Exception
	{
		final MRG_TWorkLock lock = new MRG_TWorkLock();
		Thread first = new Thread(() -> lock.ObtainLock());
		first.start();
		while (first.getState() != Thread.State.WAITING)
		{
			Thread.sleep(10);
		}
		// the worker's pause at the end of a rundown
		Thread worker = new Thread(() -> lock.GiveOthersAChance());
		worker.start();
		first.join(5000);
		assertFalse(first.isAlive());

		// a second thread comes in while the worker waits; the first one is done
		lock.ObtainLock();
		lock.ReleaseLock();
		worker.join(500);
		assertTrue("the worker went on while the second thread still works", worker.isAlive());
		lock.ReleaseLock();
		worker.join(5000);
		assertFalse(worker.isAlive());
	}
}
