package com.ralletor.bg.core.server.taskwrapper;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.List;

/**
 * Test helper for the task processes: writes ticket files, and runs a task class on a ticket in
 * this JVM the way an offline task process does (an offline TW_TTaskController whose Execute runs
 * the task), so that a test can look at the ticket afterwards. Its main does that in a child JVM
 * (started with the native stand-ins on java.library.path): arguments feature, task class, ticket
 * file; the executed ticket is written to &lt;ticket file&gt;.done.
 */
public final class TW_TOfflineRun
{
	private TW_TOfflineRun()
	{
	}

	public static void main(String[] args) throws Exception
	{
		args = PropertyCatcher.CatchProperties(args);
		GrantInThisTestJVM(args[0]);
		AT_TTicket done = Run(args[1], new File(args[2]));
		WriteTicket(done, new File(args[2] + ".done"));
		System.exit(0);
	}

	/** Reads a ticket file. */
	public static AT_TTicket ReadTicket(File file) throws Exception
	{
		try (FileInputStream in = new FileInputStream(file))
		{
			return (AT_TTicket) new BG_THumanReadableInputStream(in).ReadObject();
		}
	}

	/** Writes the ticket in the human readable form that --ticket=&lt;file&gt; reads. */
	public static File WriteTicket(AT_TTicket ticket, File file) throws Exception
	{
		try (FileOutputStream out = new FileOutputStream(file))
		{
			new BG_THumanReadableOutputStream(out).WriteObject(ticket);
		}
		return file;
	}

	/** Reads the ticket file and executes it with the task class; returns the executed ticket. */
	public static AT_TTicket Run(String taskClassName, File ticketFile) throws Exception
	{
		AT_TTicket ticket = ReadTicket(ticketFile);
		ticket.SetTaskID("OFFLINE-1-test");

		// registered as TW_TTask.Init registers it, for the tasks' static proxy look-ups
		TW_TTaskController controller = new TW_TTaskController(true, taskClassName, "test", -1, 1);
		Field f = TW_TTask.class.getDeclaredField("sTaskControllers");
		f.setAccessible(true);
		@SuppressWarnings("unchecked")
		List<TW_TTaskController> controllers = (List<TW_TTaskController>) f.get(null);
		controllers.add(controller);
		try
		{
			controller.Execute(ticket);
		}
		finally
		{
			controller.Free();
			controllers.remove(controller);
		}
		return ticket;
	}

	/**
	 * Lets a test start behind the licence check of a task: records the feature as granted in
	 * TW_TTask's licence cache of this JVM, as if a licence server had granted it. The program
	 * itself never does this; its stand-ins refuse every licence.
	 */
	@SuppressWarnings("unchecked")
	public static void GrantInThisTestJVM(String feature) throws Exception
	{
		Field f = TW_TTask.class.getDeclaredField("sLicenseCache");
		f.setAccessible(true);
		synchronized (TW_TTask.class)
		{
			Hashtable<String, Boolean> cache = (Hashtable<String, Boolean>) f.get(null);
			if (cache == null)
			{
				cache = new Hashtable<>(10);
				f.set(null, cache);
			}
			cache.put(feature, Boolean.TRUE);
		}
	}
}
