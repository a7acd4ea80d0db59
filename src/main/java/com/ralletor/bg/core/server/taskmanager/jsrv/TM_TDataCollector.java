/*
 * Counts task completions per task name and exit state, and keeps those counts in monthly XML
 * files protected by an MD5 checksum. At startup it reloads the newest such file. TaskFinished
 * only enqueues an entry; one updater thread drains the queue, applies the counts to the shared
 * TTaskStatistics and carries out the READ and DUMP commands. A scheduler thread wakes once per
 * dump interval and enqueues a dump, and just before each month ends it enqueues a resetting dump
 * instead. The constructor starts both threads; Stop halts the scheduler, then stops the queue so
 * the updater writes one last non-resetting dump.
 */
package com.ralletor.bg.core.server.taskmanager.jsrv;

import com.ralletor.bg.core.server.gen.xml.XML_TDateParser;
import com.ralletor.bg.core.server.utl.PropertyCatcher;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;
import com.dorviza.utl.sea.BMByteSearch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Observer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

/**
 *  Collection and provision of the spooled timed processing statistics.
 *  <br>
 *  Properties :
 *  <br> tm.si.freq1 - dump frequency, millis.
 *  <br> tm.si.dir - old type dump directory
 *  <br> tm.si.dir2 - new type dump directory
 *  <br><br>
 *  About the XML-output (one file per month, tmsi_yyyymm.xml):
 *  <pre>
 *    taskstatistics
 *        +-&gt;meta{created,lastupdated}
 *        +-&gt;tasks{task{taskname,[ok,warning,chainfailed,error,exception,canceled]{c1,c2}}}
 *        +-&gt;checksum{md5 of the bytes from _meta_ up to the end of _tasks_, followed by the file name}
 *    c1 - total count, c2 - count since the last resetting dump
 *  </pre>
 */
final class TM_TDataCollector
{
	/**
	 * Assigned in the constructor and in main, and used by the static helpers below, so those
	 * helpers log only after one of these has run.
	 */
	private static Logger sLogger;
	/**
	 * Dump interval in milliseconds. The default is 15 minutes, and the static block overrides it
	 * from tm.si.freq1.
	 */
	private static long sDumpIntv = 900000L;

	// static properties and system services
	private static final String sFilePrefix = "tmsi_";
	/**
	 * Queue entry descriptions that TUpdaterCmd compares to tell its commands apart.
	 */
	private static final String sCmdDumpNR = "DUMP_NoReset";
	private static final String sCmdDumpR = "DUMP_Reset";
	private static final String sCmdRead = "READ";

	private String iHost;
	private TSheduler iSheduler;
	private TUpdater iUpdater;
	/**
	 * In the shown code this is read and written only on the updater thread, through Update,
	 * DumpStatistics and ReadStatistics.
	 */
	private TTaskStatistics iTaskStatistics;
	/**
	 * True only when the tm.si.dir2 directory exists after mkdirs and is writable. Both reading
	 * and dumping check it first.
	 */
	private boolean iDumpDirDefined = false;
	/**
	 * Dumps are always written to the current directory; the old one is only consulted when
	 * reading.
	 */
	private File iDumpDirOld, iDumpDirCur;
	private Observer iDumpObserver;

	/**
	 * Integer.getInteger parses the system property as an int. Any value under 180000 is raised to
	 * that floor, so 60000 becomes 180000, which is 3 minutes.
	 */
	static
	{
		// property-wise definitions and decisions
		sDumpIntv = Integer.getInteger("tm.si.freq1", (int) sDumpIntv)
				.longValue();
		if (sDumpIntv < 180000)
			sDumpIntv = 180000; // lowest allowed interval
	}

	TM_TDataCollector(String host)
	{
		sLogger = Logger.getLogger(TM_TDataCollector.class);
		iHost = host;

		// properties
		iTaskStatistics = new TTaskStatistics();

		// If tm.si.dir2 is unset, new File(null) throws NullPointerException, which this block
		// swallows. iDumpDirDefined then stays false, so later dumps only log.
		try
		{
			iDumpDirCur = new File(System.getProperty("tm.si.dir2"));
			String tmpS = System.getProperty("tm.si.dir");
			iDumpDirOld = (tmpS != null) ? new File(tmpS) : null;
			// The return value of mkdirs is ignored; success is judged afterwards through exists
			// and canWrite.
			iDumpDirCur.mkdirs();
			if (iDumpDirCur.exists())
			{
				iDumpDirDefined = iDumpDirCur.canWrite();
			}
		}
		catch (Throwable t)
		{
		}
		if (!iDumpDirDefined)
		{
			sLogger.fatal("Problem in initialization(1): " + iDumpDirCur);
		}

		// parts creation
		iUpdater = new TUpdater("DataCollector");
		// The updater's constructor has already queued READ, so the reload is queued before the
		// scheduler even exists.
		iUpdater.Start();

		iSheduler = new TSheduler("DataSheduler");
		iSheduler.Start();
	}

	void setDumpObserver(Observer observer)
	{
		iDumpObserver = observer;
	}

	/**
	 * Reports whether the dump directory is usable; despite the declaration, this body never
	 * throws.
	 */
	boolean GetPermission() throws Exception
	{
		return iDumpDirDefined;
	}

	/**
	 * Both worker threads are already running from the constructor, so there is nothing to do
	 * here.
	 */
	void Start()
	{
	}

	/**
	 * The scheduler is stopped first so it stops enqueuing dumps. The updater's Stop then waits up
	 * to 4 s for its final dump.
	 */
	void Stop()
	{
		sLogger.info("Stop received.");
		iSheduler.Stop();
		iUpdater.Stop();
		sLogger.info("Stop handled.");
	}

	/**
	 * Only enqueues the result; the count itself and any file I/O happen later on the updater
	 * thread.
	 */
	void TaskFinished(String taskName, Short exitState)
	{
		iUpdater.Submit(new TTaskCountUpdate(taskName, exitState));
	}

	// ///////////////////////////////////////////////////////////////////
	// /////////////////////
	// /// ---- private functions ----
	// ///
	// ///////////////////////////////////////////////////////////////////
	// /////////////////////

	private GregorianCalendar GetNow()
	{
		return new GregorianCalendar();
	}

	/**
	 * Builds yyyymm. Calendar.MONTH is 0-based and padded to two digits, so index 8 becomes "09".
	 */
	private String GetTargetMonth(GregorianCalendar theTime)
	{
		int year = theTime.get(Calendar.YEAR);
		String month = String.valueOf(theTime.get(Calendar.MONTH) + 1);

		if (month.length() < 2)
			month = "0" + month;

		return String.valueOf(year) + month;
	}

	/**
	 * Dumps pass false and so always target the current directory. Reads pass true and fall back
	 * to the old directory only when it is configured and the current file is absent.
	 */
	private File GetDumpFile(String tgtMonth, boolean doCheckOldPos)
	{
		String fileNam = sFilePrefix + tgtMonth + ".xml";
		File tmpF = new File(iDumpDirCur, fileNam);
		if (doCheckOldPos && (iDumpDirOld != null))
		{
			if (!tmpF.exists())
			{
				tmpF = new File(iDumpDirOld, fileNam);
			}
		}
		return tmpF;
	}

	/**
	 * Sending the dump through the queue makes it run on the updater thread, in sequence with the
	 * count updates.
	 */
	private void SheduleAFileDump(String tgtMonth, boolean doReset)
	{
		iUpdater.Submit(new TUpdaterCmd(doReset ? sCmdDumpR : sCmdDumpNR,
				tgtMonth));
	}

	private void DoAFileDump(String tgtMonth, boolean doReset)
	{
		if (!iDumpDirDefined)
		{
			sLogger.fatal("Problem in initialization(2).");
		}
		else
		{
			DumpStatistics(tgtMonth, GetDumpFile(tgtMonth, false), doReset);
		}
	}

	/**
	 * Looks back over at most 12 months, starting with the current one, and loads only the newest
	 * file that exists. Example: if the only file is from two months ago, it tries the current
	 * month, then the previous one, then that month, and stops there.
	 */
	private synchronized void DoAFileRead()
	{
		if (iDumpDirDefined)
		{
			GregorianCalendar calc = GetNow();
			File fl = null;
			String tgtMonth = null;
			for (int i = 12; ((fl == null) && (i > 0)); i--)
			{
				tgtMonth = GetTargetMonth(calc);
				fl = GetDumpFile(tgtMonth, true);
				if (!fl.exists())
				{
					fl = null;
					calc = CalcBegOfPrevMonth(calc);
				}
			}
			if (fl != null)
			{
				ReadStatistics(tgtMonth, fl);
			}
		}
	}

	/**
	 * Writes the whole file in one pass while holding an exclusive lock. Opening the
	 * FileOutputStream truncates any existing file.
	 */
	private synchronized void DumpStatistics(String tgtMonth, File dumpFile,
			boolean doReset)
	{
		sLogger.info("DS started");
		String errMessage = "";
		FileOutputStream bfw = null;
		FileLock lockF = null;
		try
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			String lastUpdated = XML_TDateParser.getIsoDate(GetNow().getTime());
			String created = (String) iTaskStatistics.GetCreateMeta(tgtMonth,
					"created", lastUpdated);
			bfw = new FileOutputStream(dumpFile);
			lockF = bfw.getChannel().lock();

			// meta + tasks
			DigestOutputStream dw = new DigestOutputStream(bfw, md);
			// Digesting is off for the XML declaration and the root start tag, matching
			// CalcCheckSum, which starts its range at <meta>.
			dw.on(false);
			OutputStreamWriter w = new OutputStreamWriter(dw, "UTF-8");
			w.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			w.write("<taskstatistics>");
			// The flush before each on/off switch matters because OutputStreamWriter buffers
			// characters. Unflushed text would reach the digest stream after the switch and shift
			// the range that gets hashed.
			w.flush();
			dw.on(true);
			w.write("<meta>"); // meta
			w.write("<created>");
			w.write(created);
			w.write("</created>");
			w.write("<lastupdated>");
			w.write(lastUpdated);
			w.write("</lastupdated>");
			w.write("</meta>");
			w.write("<tasks>"); // tasks
			iTaskStatistics.DumpInto(w, doReset);
			w.write("</tasks>");
			w.flush();
			// The digested range ends right after </tasks>.
			dw.on(false);
			// meta + name => checksum
			String md5 = ExtractCSFromDigest(md, dumpFile);
			w.write("<checksum>");
			w.write(md5);
			w.write("</checksum>");
			w.flush();
			// observer
			if (iDumpObserver != null)
			{
				// The observer receives the writer after the checksum has been written. Whatever
				// it writes lands inside the root element but outside the hashed range, so it does
				// not affect verification.
				iDumpObserver.update(null, w);
			}

			w.write("</taskstatistics>");
			w.flush();
			dw.flush();
		}
		catch (Throwable t)
		{
			errMessage += "P1 " + t;
			sLogger.error("Problem dumping statistics info in "
					+ dumpFile.getName(), t);
		}
		finally
		{
			// The lock is released before the stream is closed. Cleanup failures are collected
			// into errMessage as P2–P5 and logged with the final line rather than thrown.
			if ((bfw != null) && (lockF != null))
			{
				try
				{
					bfw.flush();
				}
				catch (Throwable t)
				{
					errMessage += "P2 " + t;
				}
				try
				{
					lockF.release();
				}
				catch (Throwable t)
				{
					errMessage += "P3 " + t;
				}
				try
				{
					bfw.close();
				}
				catch (Throwable t)
				{
					errMessage += "P4 " + t;
				}
			}
			else if (lockF != null)
			{
				try
				{
					lockF.release();
				}
				catch (Throwable t)
				{
					errMessage += "P5 " + t;
				}
			}
		}
		sLogger.info("DS done." + errMessage);
	}

	/**
	 * A null result from reading or parsing leaves the statistics untouched. An exception thrown
	 * during extraction is caught and logged.
	 */
	private void ReadStatistics(String tgtMonth, File dumpFile)
	{
		byte[] data = ReadConsistentContents(dumpFile);
		Document doc = null;
		if (data == null)
		{
			sLogger.warn("no (useful) previous data found");
		}
		else
		{
			sLogger.info("previous data found");
			doc = Bytes2XMLDoc(data);
			if (doc == null)
			{
				sLogger.error("Problem while parsing previous data as XML "
						+ "from " + dumpFile);
			}
			else
			{
				try
				{
					iTaskStatistics.ExtractInfo(tgtMonth, doc);
				}
				catch (Throwable t)
				{
					sLogger.error("Problem extracting info from " + dumpFile,
							t);
				}
			}
		}
	}

	// ///////////////////////////////////////////////////////////////////
	// /////////////////////
	// /// ---- internal class ----
	// ///
	// ///////////////////////////////////////////////////////////////////
	// /////////////////////

	private class TSheduler implements Runnable
	{
		private String iName;
		private Thread iThread;
		private boolean iContinue = true;
		private long iSleepTime;
		/**
		 * Monitor that makes the wait interruptible; Stop calls notifyAll on it.
		 */
		private Byte iWaitObj = new Byte((byte) 1);

		TSheduler(String name)
		{
			// The interval is captured at construction; setSleepTime only changes what later
			// iterations read.
			iSleepTime = sDumpIntv;
			iName = name;
		}

		void setSleepTime(long sleepTime)
		{
			iSleepTime = sleepTime;
		}

		void Start()
		{
			if (iThread == null)
			{
				iThread = new Thread(this, iName);
				iThread.setDaemon(true);
				iThread.start();
			}
		}

		/**
		 * Clears the flag, then notifies, so a pending wait returns at once. The post-delay
		 * Thread.sleep is not woken by this.
		 */
		void Stop()
		{
			iContinue = false;
			synchronized (iWaitObj)
			{
				iWaitObj.notifyAll();
			}
		}

		public void run()
		{
			sLogger.info("TSheduler:started");
			while (iContinue) // ---- external loop ----
			{
				try // ---- service loop ----
				{
					boolean doReset = false;
					long sleepTime = iSleepTime;
					long postDelay = 0;

					// The month and the time left in it come from the same instant. A resetting
					// dump therefore targets the month that is ending, even though it runs after
					// the wait.
					GregorianCalendar theTime = GetNow();
					String tgtMonth = GetTargetMonth(theTime);
					long monthDelay = CalcMillisUntilNextMonth(theTime);

					if (iContinue) // ---- service loop
					{
						// If the next regular wake would fall at or after the month boundary, the
						// thread waits only until 30 s before it, dumps with reset, then sleeps
						// 150 s so the next iteration sees the new month. Example: with a 900000
						// ms interval and 600000 ms left, it waits 570000, does the resetting
						// dump, sleeps 150000, and resumes about 120 s into the new month.
						if (sleepTime >= monthDelay) // Dump and reset
						{
							doReset = true;
							sleepTime = monthDelay - 30000;
							postDelay = 150000;
							// With under 3 s left, it dumps at once instead of waiting for a tiny
							// interval.
							if (sleepTime < 3000)
								sleepTime = 0;
						}
						// iContinue is checked again before each step, so a Stop that arrives
						// during the wait prevents the dump from being enqueued.
						if (iContinue) // check cont!
						{
							if (sleepTime > 0)
							{
								synchronized (iWaitObj)
								{
									try
									{
										iWaitObj.wait(sleepTime);
									}
									catch (Throwable t)
									{
									}
								}
							}
							if (iContinue) // check cont!
							{
								SheduleAFileDump(tgtMonth, doReset);
								if (iContinue) // check cont!
								{
									if (postDelay > 0)
									{
										try
										{
											Thread.sleep(postDelay);
										}
										catch (Throwable t)
										{
										}
									}
								} // end check cont
							} // end check cont
						} // end check cont!
					}
				} // end service loop
				catch (Throwable t)
				{
					// Any failure is logged and the loop continues.
					sLogger.error("", t);
				}
			} // end external loop
			sLogger.info("TSheduler:stopped");
			iThread = null;
		} // run
	} // class TSheduler

	// ////////////////////////////////////////
	// //// TUpdater ///
	// ////////////////////////////////////////
	private class TUpdater implements Runnable
	{
		private String iName;
		private Thread iThread;
		private SimpleQueue iQueue;

		TUpdater(String name)
		{
			iName = name;
			iQueue = new SimpleQueue(100, 20);
			// The queue is activated and READ is submitted here, before the thread exists, so the
			// reload comes before every entry that is submitted later.
			iQueue.StartWorking();
			// init the content
			Submit(new TUpdaterCmd(sCmdRead, null));
		}

		void Submit(SimpleQueueEntry entry)
		{
			iQueue.AddQueueEntry(entry);
		}

		void Start()
		{
			if (iThread == null)
			{
				iThread = new Thread(this, iName);
				iThread.setDaemon(true);
				iThread.start();
			}
		}

		/**
		 * StopWorking deactivates the queue, which ends run's loop and triggers the final dump.
		 * The thread is captured locally because run sets iThread to null on exit, and join waits
		 * at most 4000 ms.
		 */
		void Stop()
		{
			Thread thr = iThread;
			iQueue.StopWorking();
			if (thr != null)
			{
				try
				{
					thr.join(4000);
				}
				catch (Throwable t)
				{
				}
			}
		}

		public void run()
		{
			sLogger.info("TUpdater:started");
			boolean cont = true;
			while (cont && iQueue.IsActive()) // ---- external loop
			{
				try // ---- service loop
				{
					TUpdaterCmd tmpC = null;
					Object theTask = iQueue.GetHeadEntry();
					if (theTask == null)
					{
						// A null head simply loops back, where IsActive is checked again.
						continue;
					}
					// Any entry that is not a count update is cast to TUpdaterCmd.
					if (theTask instanceof TTaskCountUpdate)
					{
						iTaskStatistics.Update((TTaskCountUpdate) theTask);
					}
					else
					{
						tmpC = (TUpdaterCmd) theTask;
						if (tmpC.isDump())
						{
							DoAFileDump(tmpC.getTargetMonth(), tmpC.isReset());
						}
						else if (tmpC.isRead())
						{
							DoAFileRead();
						}
					}
					tmpC = null;
					theTask = null;
				} // end service loop
				catch (SimpleQueueNotActiveException noMoreE)
				{
					cont = false;
				}
				catch (Throwable t)
				{
					sLogger.error("", t);
				}
			} // end external loop
			// final dump
			DoAFileDump(GetTargetMonth(GetNow()), false);

			sLogger.info("TUpdater:stopped");
			iThread = null;
		} // run
	}  // class TUpdater

	private static class TUpdaterCmd extends SimpleQueueEntry
	{
		private String iTgtMonth;

		TUpdaterCmd(String taskDescription, String tgtMonth)
		{
			super(taskDescription);
			iTgtMonth = tgtMonth;
		}

		String getTargetMonth()
		{
			return iTgtMonth;
		}

		/**
		 * Both dump descriptions count as dumps; isReset tells them apart.
		 */
		boolean isDump()
		{
			boolean res = false;
			if (sCmdDumpNR.equals(GetTaskDescription())
					|| sCmdDumpR.equals(GetTaskDescription()))
			{
				res = true;
			}
			return res;
		}

		boolean isReset()
		{
			return sCmdDumpR.equals(GetTaskDescription());
		}

		boolean isRead()
		{
			return sCmdRead.equals(GetTaskDescription());
		}
	}

	// ////////////////////////////////////////
	// //// TTaskCountUpdate ///
	// ////////////////////////////////////////
	private static class TTaskCountUpdate extends SimpleQueueEntry
	{
		private Short iExitState;

		/**
		 * The task name is stored as the entry's description.
		 */
		TTaskCountUpdate(String Task, Short exitCode)
		{
			super(Task);
			iExitState = exitCode;
		}

		String getTaskName()
		{
			return (String) GetTaskDescription();
		}

		int getExitState()
		{
			return iExitState.intValue();
		}
	}

	// ////////////////////////////////////////
	// //// TTaskCount ///
	// ////////////////////////////////////////
	private static class TTaskCount
	{
		private String iTaskNam;
		private long[] iGCount;   // Total count
		/**
		 * iGCount is never cleared. iDCount is zeroed by a resetting dump, so it holds the count
		 * since the last reset.
		 */
		private long[] iDCount;   // Diff count

		TTaskCount(String name)
		{
			iGCount = new long[6];
			iDCount = new long[6];
			iTaskNam = name;
		}

		/**
		 * The exit state is the array index. Values outside 0..5 are ignored; an exit state of 7,
		 * for example, counts nothing.
		 */
		void Update(TTaskCountUpdate data)
		{
			int index = data.getExitState();
			if (index >= 0 && (index < iGCount.length))
			{
				iGCount[index]++;
				iDCount[index]++;
			}
		}

		void DumpInto(OutputStreamWriter w, boolean doReset) throws IOException
		{
			w.write("<task taskname=\"");
			w.write(iTaskNam);
			w.write("\">");
			// statuses
			for (int i = 0; i < iGCount.length; i++)
			{
				// A status is omitted when both its counts are zero, so the file lists only exit
				// states that have occurred.
				if ((iGCount[i] + iDCount[i]) > 0)
				{
					// status start tag
					String sT = "<ok c1=\"";
					if (i == 1)
					{
						sT = "<warning c1=\"";
					}
					else if (i == 2)
					{
						sT = "<chainfailed c1=\"";
					}
					else if (i == 3)
					{
						sT = "<error c1=\"";
					}
					else if (i == 4)
					{
						sT = "<exception c1=\"";
					}
					else if (i == 5)
					{
						sT = "<canceled c1=\"";
					}
					w.write(sT);
					// flds
					w.write(Long.toString(iGCount[i]));
					w.write("\" c2=\"");
					w.write(Long.toString(iDCount[i]));
					w.write("\"/>");
					// The counter is reset after it is written, so the file shows the c2 value
					// from before the reset.
					if (doReset)
					{
						iDCount[i] = 0;
					}
				}
			}
			w.write("</task>");
		}

		/**
		 * Sets both counters from c1 and c2 of each recognised child element. Unknown elements are
		 * skipped, and statuses missing from the file keep their current values.
		 */
		void ExtractFrom(Element ts)
		{
			Node nc = ts.getFirstChild();
			while (nc != null)
			{
				if (nc.getNodeType() == Node.ELEMENT_NODE)
				{
					Element e = (Element) nc;
					String s = e.getNodeName();
					int index = -1;
					if ("ok".equals(s))
					{
						index = 0;
					}
					else if ("warning".equals(s))
					{
						index = 1;
					}
					else if ("chainfailed".equals(s))
					{
						index = 2;
					}
					else if ("error".equals(s))
					{
						index = 3;
					}
					else if ("exception".equals(s))
					{
						index = 4;
					}
					else if ("canceled".equals(s))
					{
						index = 5;
					}

					if (index >= 0)
					{
						// flds
						String s1 = e.getAttribute("c1");
						String s2 = e.getAttribute("c2");
						long l1 = Long.valueOf(s1).longValue();
						long l2 = Long.valueOf(s2).longValue();
						iGCount[index] = l1;
						iDCount[index] = l2;
					}
				}
				nc = nc.getNextSibling();
			}
		}
	}

	// ////////////////////////////////////////
	// //// TTaskStatistics ///
	// ////////////////////////////////////////
	private static class TTaskStatistics
	{
		static final String sCreated = "created";
		static final String sUpdated = "lastupdated";

		/**
		 * Holds per-month field maps. Only "created" is ever read back from a file.
		 */
		private Hashtable<String, Hashtable> iMeta;
		private Hashtable<String, TTaskCount> iTaskCounters = new Hashtable<String, TTaskCount>(
				30);

		TTaskStatistics()
		{
			iMeta = new Hashtable<String, Hashtable>(4);
		}

		/**
		 * Only the meta and tasks children are used. The meta is stored under the month of the
		 * file that was read.
		 */
		private void ExtractInfo(String tgtMonth, Document doc)
		{
			Element ts = doc.getDocumentElement();
			Node c = ts.getFirstChild();
			while (c != null)
			{
				if (c.getNodeType() == Node.ELEMENT_NODE)
				{
					Element e = (Element) c;
					String name = e.getNodeName();
					if (name.equals("tasks"))
					{
						ExtractTasks(e);
					}
					else if (name.equals("meta"))
					{
						ExtractMeta(tgtMonth, e);
					}
				}
				c = c.getNextSibling();
			}
		}

		void Update(TTaskCountUpdate tmpU)
		{
			getTaskCounter(tmpU.getTaskName()).Update(tmpU);
		}

		/**
		 * Creates a counter the first time a name appears, so updates and file contents for the
		 * same name share one entry.
		 */
		TTaskCount getTaskCounter(String name)
		{
			TTaskCount result = iTaskCounters.get(name);
			if (result == null)
			{
				result = new TTaskCount(name);
				iTaskCounters.put(name, result);
			}
			return result;
		}

		/**
		 * Hashtable iteration order is not defined, so the order of tasks in the file may vary
		 * from one dump to the next.
		 */
		void DumpInto(OutputStreamWriter w, boolean doReset) throws IOException
		{
			for (TTaskCount cnt : iTaskCounters.values())
			{
				cnt.DumpInto(w, doReset);
			}
		}

		private Hashtable GetCreateMonthMeta(String month)
		{
			Hashtable res = iMeta.get(month);
			if (res == null)
			{
				res = new Hashtable(5);
				iMeta.put(month, res);
			}
			return res;
		}

		/**
		 * The first stored value wins. The first dump of a month records its own timestamp as
		 * created, and later dumps reuse it unless ExtractMeta loaded a value from the file.
		 */
		Object GetCreateMeta(String month, String fld, Object data)
		{
			Hashtable ht = GetCreateMonthMeta(month);
			Object result = ht.get(fld);
			if (result == null)
			{
				ht.put(fld, data);
				result = data;
			}
			return result;
		}

		private void ExtractMeta(String month, Element ts)
		{
			Node nc = ts.getFirstChild();
			while (nc != null)
			{
				if (nc.getNodeType() == Node.ELEMENT_NODE)
				{
					Element e = (Element) nc;
					if (e.getNodeName().equals(sCreated))
					{
						String data = GetElText(e);
						GetCreateMonthMeta(month).put(sCreated, data);
					}
				}
				nc = nc.getNextSibling();
			}
		}

		private void ExtractTasks(Element ts)
		{
			Node nc = ts.getFirstChild();
			while (nc != null)
			{
				if (nc.getNodeType() == Node.ELEMENT_NODE)
				{
					Element e = (Element) nc;
					String name = e.getNodeName();
					if (name.equals("task"))
					{
						getTaskCounter(e.getAttribute("taskname"))
								.ExtractFrom(e);
					}
				}
				nc = nc.getNextSibling();
			}
		}
	}

	// ///////////////////////////////////////////////////////////////////
	// /////////////////////
	// /// ---- private functions ----
	// ///
	// ///////////////////////////////////////////////////////////////////
	// /////////////////////

	private static byte[] ReadConsistentContents(File file)
	{
		// Returns the file bytes only when the stored checksum matches the recomputed one;
		// otherwise returns null. An empty read is retried twice, 3.5 s apart.
		byte[] contents = null;
		String checksum = null;
		// read
		byte[] contentsA = ReadFileContents(file);
		if ((contentsA == null) || (contentsA.length <= 0))
		{
			sLogger.warn("Problem (empty contents) while reading file " + file);
			int numberOfTries = 2;
			for (int i = numberOfTries; i > 0; i--) // retry
			{
				try
				{
					Thread.sleep(3500);
				}
				catch (Throwable t)
				{
				}
				contentsA = ReadFileContents(file); // retry
				if ((contentsA != null) && (contentsA.length > 0))
				{
					sLogger
							.warn("Empty Contents problem solved by retrying read on "
									+ file);
					break;
				}
				else
				{
					contentsA = null;
				}
			}
		}
		if ((contentsA == null) || (contentsA.length <= 0))
		{
			sLogger.error("Problem reading contents of file " + file);
		}
		else
		{
			// calc
			checksum = CalcCheckSum(contentsA, file);
			if (checksum == null)
			{
				sLogger.error("Problem calculating checksum.");
			}
			else
			{
				// extract
				String checksumE = ExtractCheckSum(contentsA);
				// The computed checksum is non-null here, so a null extracted value counts as a
				// mismatch.
				if (checksum.equals(checksumE))
				{
					contents = contentsA;
				}
				else
				{
					sLogger.error("checksum mismatch");
				}
			}
		}

		return contents;
	}

	private static String CalcCheckSum(byte[] contentsA, File file)
	{
		// Recomputes the dump digest over the bytes from <meta> through the end of </tasks>,
		// followed by the file name, and returns it as hex.
		String res = null;
		try
		{
			byte[] contents = contentsA;
			String mrk = "<meta>";
			// Search results above zero are treated as matches. The XML declaration and root tag
			// always precede <meta>, so a valid dump never matches at 0.
			int start = (new BMByteSearch(mrk))
					.search(contents);
			if (start > 0)
			{
				mrk = "</tasks>";
				byte[] mark = mrk.getBytes("UTF-8");
				int end = -1;
				BMByteSearch srchE = new BMByteSearch(mark);
				// The search for </tasks> starts at <meta> and covers only the rest of the array.
				end = srchE.search(contents, start, contents.length - start);
				if (end > 0)
				{
					// length of the range from <meta> up to the end of </tasks>
					end += mark.length - start;
					contents = null;
					// MD5 digest
					MessageDigest md = MessageDigest.getInstance("MD5");
					// Example: with <meta> at 60 and </tasks> at 500, the length is 500 + 8 − 60 =
					// 448, covering bytes 60 through 507.
					md.update(contentsA, start, end);
					res = ExtractCSFromDigest(md, file);
				}
				else
				{
					sLogger.error("Problem reading(2) contents of " + file
							+ " bytes:" + contentsA.length);
				}
			}
			else
			{
				sLogger.error("Problem reading(1) contents of " + file
						+ " bytes:" + contentsA.length);
			}
		}
		catch (Throwable t)
		{
			sLogger.error("Problem reading(3) contents of " + file + " bytes:"
					+ contentsA.length, t);
		}
		return res;
	}

	private static String ExtractCheckSum(byte[] contentsA)
	{
		// Returns the text between the checksum tags, decoded with the platform default charset,
		// or null if either tag is missing.
		String checksumE = null;
		try
		{
			String sC = "<checksum>";
			int start = (new BMByteSearch(sC)
					.search(contentsA));
			if (start > 0)
			{
				int start2 = start + sC.length();
				sC = "</checksum>";
				int end2 = (new BMByteSearch(sC)).search(
						contentsA, start2, contentsA.length - start2);
				if (end2 > 0)
				{
					checksumE = new String(contentsA, start2, end2 - start2);
				}
			}
			else
			{
				sLogger.error("Problem extracting(1) contents.");
			}
		}
		catch (Throwable t)
		{
			sLogger.error("Problem extracting(2) contents.", t);
		}
		return checksumE;
	}

	private static String ExtractCSFromDigest(MessageDigest md, File file)
	{
		byte fN[] = null;
		try
		{
			fN = file.getName().getBytes("UTF-8");
		}
		catch (Throwable t)
		{
		}
		// digest(fN) feeds the name bytes, then completes and resets the digest.
		byte[] digest = md.digest(fN);
		String res = calcHexString(digest);
		return res;
	}

	/**
	 * Lowercase hex digit characters, indexed by nibble value.
	 */
	final static byte[] HEX_CHAR_TABLE = {
			(byte) '0', (byte) '1', (byte) '2', (byte) '3', (byte) '4',
			(byte) '5', (byte) '6', (byte) '7', (byte) '8', (byte) '9',
			(byte) 'a', (byte) 'b', (byte) 'c', (byte) 'd', (byte) 'e',
			(byte) 'f'};

	private static String calcHexString(byte[] digest)
	{
		String res = null;
		// Two characters per byte, so a 16-byte MD5 digest becomes 32 characters.
		byte[] hex = new byte[2 * digest.length];
		int index = 0;

		for (byte b : digest)
		{
			// Masking makes the byte unsigned; for example, byte −1 becomes 255 and is written as
			// "ff".
			int v = b & 0xFF;
			hex[index++] = HEX_CHAR_TABLE[v >>> 4];
			hex[index++] = HEX_CHAR_TABLE[v & 0xF];
		}
		try
		{
			res = new String(hex, "ASCII");
		}
		catch (Throwable t)
		{
		}
		return res;
	}

	/**
	 * Reads the whole file while holding an exclusive lock, so it waits while a dump holds that
	 * file's lock.
	 */
	private static byte[] ReadFileContents(File dumpFile)
	{
		byte[] contents = null;
		// local
		RandomAccessFile raf = null;
		FileLock lock = null;
		try
		{
			ByteArrayOutputStream ba = new ByteArrayOutputStream(16 * 1024);
			byte[] chunk = new byte[1024];
			// file
			raf = new RandomAccessFile(dumpFile, "rw");
			FileChannel fc = raf.getChannel();
			lock = fc.lock();
			// read
			int totRead = 0;
			int iter = 1;
			// The loop ends when read returns −1. An empty file yields an empty array, which the
			// caller treats as empty and retries.
			while (iter >= 0)
			{
				iter = raf.read(chunk);
				if (iter > 0)
				{
					totRead += iter;
					ba.write(chunk, 0, iter);
				}
				else if (iter < 0)
				{
					// end reached
					if (totRead <= 0)
					{
						// no contents
						sLogger.error(
								"Problem reading bytes from " + dumpFile
										+ " : bytes read : " + iter);
					}
				}
			}
			contents = ba.toByteArray();
		}
		catch (Throwable t)
		{
			sLogger.error("", t);
		}
		finally
		{
			if (lock != null)
			{
				try
				{
					lock.release();
				}
				catch (Throwable t)
				{
				}
			}
			if (raf != null)
			{
				try
				{
					raf.close();
				}
				catch (Throwable t)
				{
				}
			}
		}
		return contents;
	}

	private static Document Bytes2XMLDoc(byte[] data)
	{
		Document result = null;
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// DTD validation is off; with doctype declarations rejected as well, the dump is
			// parsed only for its element tree.
			dbf.setValidating(false);
			try
			{
				// no DTDs, hence no external entities
				dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			}
			catch (Throwable t)
			{
			}
			DocumentBuilder db = dbf.newDocumentBuilder();
			// Any configuration or parse failure leaves result null, which ReadStatistics logs.
			result = db.parse((InputStream) (new ByteArrayInputStream(data)));
		}
		catch (Throwable t)
		{ // parse failure yields null
		}
		return result;
	}

	/**
	 * Returns the value of the first text child, or null when there is none.
	 */
	private static String GetElText(Element ts)
	{
		String data = null;
		Node con = ts.getFirstChild();
		while ((data == null) && (con != null))
		{
			if (con.getNodeType() == Node.TEXT_NODE)
			{
				data = ((Text) con).getNodeValue();
			}
			else
			{
				con = con.getNextSibling();
			}
		}
		return data;
	}

	/**
	 * Computes the time until the start of next month at midnight in the default time zone. add
	 * rolls the year, so December leads to January.
	 */
	private static long CalcMillisUntilNextMonth(GregorianCalendar now)
	{
		int mT = now.get(Calendar.MONTH);
		int yT = now.get(Calendar.YEAR);
		GregorianCalendar cal = (GregorianCalendar) new GregorianCalendar(yT,
				mT, 1, 0, 0, 0).clone();
		cal.add(Calendar.MONTH, 1);
		long nxtM = cal.getTimeInMillis();
		return nxtM - now.getTimeInMillis();
	}

	/**
	 * Returns the first day of the previous month at 00:00; from any day in January this gives
	 * December of the preceding year.
	 */
	private static GregorianCalendar CalcBegOfPrevMonth(GregorianCalendar now)
	{
		int mT = now.get(Calendar.MONTH);
		int yT = now.get(Calendar.YEAR);
		GregorianCalendar res = (GregorianCalendar) new GregorianCalendar(yT,
				mT, 1, 0, 0, 0).clone();
		res.add(Calendar.MONTH, -1);

		return res;
	}

	/**
	 * Standalone runner: loads properties, builds the collector and keeps main alive for 500000
	 * ms. Both worker threads are daemons, so they do not keep the JVM alive after main returns.
	 */
	public static void main(String[] args)
	{
		PropertyCatcher.CatchProperties(args); // base boot function
		sLogger = Logger.getLogger(TM_TDataCollector.class);
		sLogger.info("starting ...");
		TM_TDataCollector act = new TM_TDataCollector(System.getProperty("bg.server", "localhost"));
		act.Start();

		sLogger.info("sleeping ...");
		try
		{
			Thread.sleep(500000);
		}
		catch (Throwable t)
		{
		}

		sLogger.info("done.");
	}
}
