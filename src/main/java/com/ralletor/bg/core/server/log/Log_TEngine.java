/*
 * Serves line, block and whole-file reads and appends on log files, keeping open files in a
 * bounded cache of TRAFEntry wrappers keyed by File, and hands appends to one or more TWriter
 * threads. Write routes a request to a writer already busy with a file of the same name; otherwise
 * it parks it on the shared queue, from which idle writers are fed one request at a time through
 * SignalWriteQueueReconsideration. Writer threads only run after Start, and Stop deactivates the
 * shared queue and every writer queue. Entries evicted from the cache are closed by TRAFCloser,
 * and counters of cache and request traffic are reported by getDebugInfo.
 */
package com.ralletor.bg.core.server.log;

import com.ralletor.bg.core.server.utl.Cache;
import com.ralletor.bg.core.server.utl.CacheListener;
import com.ralletor.bg.core.server.utl.SimpleQueue;
import com.ralletor.bg.core.server.utl.SimpleQueueEntry;
import com.ralletor.bg.core.server.utl.SimpleQueueNotActiveException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Hashtable;

import org.apache.log4j.Logger;

final class Log_TEngine
{
	private final static Logger sLogger = Logger.getLogger(Log_TEngine.class);

	/**
	 * Maps each File to its open TRAFEntry; the TRAFCloser listener closes entries that the cache
	 * removes.
	 */
	private Cache		 iRAFCache;

	/**
	 * Shared overflow queue, used only when there is more than one writer; Write and
	 * SignalWriteQueueReconsideration both touch it while holding its monitor.
	 */
	private SimpleQueue	 iLogRequestQueue;
	private TWriter[]	 iLogWriters;

	/**
	 * Byte limit for Read of a whole file; ReadBlock allows the larger of this and the file size.
	 */
	private int		iMaxRead	= 20000;
	/**
	 * Queue length above which Write waits before queuing.
	 */
	private int		iHighWater	= 5000;

	private TRAFCloser iRAFCloser;

	/**
	 * Statistics only, reported by getDebugInfo.
	 */
	private long iQueueMaxLength, iCacheAccesses, iCacheHits, iCacheNoHits, iReadRequests, iWriteRequests;

	//=========================================================================
	Log_TEngine(int pRAFCacheSize, int pLogRequestThreads)
	{
		iRAFCache = new Cache(pRAFCacheSize);
		iRAFCloser = new TRAFCloser();
		// The listener is attached right after the cache is built, so every entry the cache
		// removes gets its file closed.
		iRAFCache.SetCacheListener(iRAFCloser);

		iLogRequestQueue = new SimpleQueue(4010, 1000);
        // A value from 0 to 999 used to number the writer thread names, e.g. 237 gives
        // LogWriter_237, LogWriter_238 and so on.
        long lR = System.currentTimeMillis()%1000;
		// at least one writer is needed
		iLogWriters = new TWriter[pLogRequestThreads<1 ? 1 : pLogRequestThreads];

		// Each writer's index i is the starting point of the round-robin search in
		// SignalWriteQueueReconsideration.
		for (int i = 0; i < iLogWriters.length; i++)
			iLogWriters[i] = new TWriter(i,"LogWriter_"+(lR+i));

		sLogger.info("Cache Size: "+iRAFCache.Capacity());
		sLogger.info("LogRequest-Write Threads: "+iLogWriters.length);
	} // Log_TEngine()

	//=========================================================================
	//
	//
	//
	//=========================================================================
	void setMaxRead(int pMaxRead)		{iMaxRead = pMaxRead;}
	void setHighWater(int pHighWater)	{iHighWater = pHighWater;}

	//=========================================================================
	//
	//
	//
	//=========================================================================
	Hashtable<String, Object> getDebugInfo()
	{
  		// Builds a nested map with Queue, TRAF-Cache and Requests sections plus one map per writer
  		// under LogWriters.
  		ArrayList<Hashtable<String, Object>> lPool = new ArrayList<Hashtable<String,Object>>(iLogWriters.length+1);
  		for(int i=0;i<iLogWriters.length;i++)
  			lPool.add(iLogWriters[i].getDebugInfo());

        Hashtable<String, Object> lQue = new Hashtable<String, Object>(4);
        	lQue.put("Length", iLogRequestQueue.NbrOfEntries());
        	lQue.put("Max", iQueueMaxLength);
        	lQue.put("HighWater", iHighWater);

        Hashtable<String, Object> lRAFC = new Hashtable<String, Object>(4);
        	lRAFC.put("accesses", iCacheAccesses);
        	lRAFC.put("hits", iCacheHits);
        	lRAFC.put("no-hits", iCacheNoHits);
        	lRAFC.put("closures", iRAFCloser.iCacheClosures);

        Hashtable<String, Object> lRequests = new Hashtable<String, Object>(4);
        	lRequests.put("writes", iWriteRequests);
        	lRequests.put("reads", iReadRequests);

        Hashtable<String, Object> lHB = new Hashtable<String, Object>(4);
        	lHB.put("Queue", lQue);
        	lHB.put("TRAF-Cache",  lRAFC);
        	lHB.put("Requests", lRequests);
        	lHB.put("LogWriters", lPool);

        return lHB;
	} // getDebugInfo()

	//=========================================================================
	//
	//
	//
	//=========================================================================
	void Start()
	{
		// The shared queue is activated before the writer threads start consuming.
		iLogRequestQueue.StartWorking();
		for (int i = 0; i < iLogWriters.length; i++)
			iLogWriters[i].Start();
	} // Start()

	//=========================================================================
	//
	//
	//
	//=========================================================================
	void Stop()
	{
		// Each writer's run loop ends once its own queue is no longer active; the threads are
		// daemons, so they do not keep the JVM alive.
		iLogRequestQueue.StopWorking();
		for (int i = 0; i < iLogWriters.length; i++)
			iLogWriters[i].Stop();
	} // Stop()

	//=========================================================================
	//
	//
	//
	//=========================================================================
	long NbrOfLines(File pFile) throws Exception
	{
		// Passing true caches the entry; opening in "rws" mode creates the file if it does not
		// exist yet.
		TRAFEntry lRAFE = GetRAFEntry(pFile, true);
		iReadRequests++;
		return lRAFE.NbrOfLines();
	} // NbrOfLines()

	//=========================================================================
	//
	//
	//
	//=========================================================================
	long Size(File pFile) throws Exception
	{
		TRAFEntry lRAFE = GetRAFEntry(pFile, true);
		iReadRequests++;
		return lRAFE.Size();
	} // Size()

	//=========================================================================
	//
	//
	//
	//=========================================================================
	byte[] ReadLines(File pFile, long pFromLine, long pToLine) throws Exception
	{
		TRAFEntry lRAFE = GetRAFEntry(pFile, true);
		iReadRequests++;
		return lRAFE.ReadLines(pFromLine, pToLine);
	} // ReadLines()

	//=========================================================================
	//
	//
	//
	//=========================================================================
	byte[] ReadBlock(File pFile, int pFromByte, int pToByte) throws Exception
	{
		TRAFEntry lRAFE = null;
		lRAFE = GetRAFEntry(pFile, true);
		iReadRequests++;
		// Computed in long, so extreme ends cannot overflow int: 0 to Integer.MAX_VALUE gives 2^31
		// and is refused, and pToByte equal to pFromByte-1 gives 0, an empty block.
		long lSize = (long) pToByte - (long) pFromByte + 1L;
		if((pFromByte<0) || (lSize<0) || (lSize>Integer.MAX_VALUE))
			throw new IOException("Invalid block request: "+pFromByte+"-"+pToByte);
		// With a 1000-byte file and iMaxRead 20000, blocks up to 20000 bytes are allowed; with a
		// 50000-byte file, up to 50000.
		if(lSize>Math.max(lRAFE.Size(), (long) iMaxRead))
			throw new IOException("Blow up request refused: block too big:"+lSize);
		return lRAFE.ReadBlock(pFromByte, pToByte);
	} // ReadBlock()

	//=========================================================================
	//
	//
	//
	//=========================================================================
	byte[] Read(File pFile) throws Exception
	{
		// Passing false leaves a newly opened entry out of the cache, so the finally block closes
		// it; an entry that was already cached stays open.
		TRAFEntry lRAFE = GetRAFEntry(pFile, false);
		iReadRequests++;
		byte[] lWC = null;
		try
		{lWC = lRAFE.Read(iMaxRead);}
		catch(Throwable T)
		{throw new Exception("Problem reading "+pFile,T);}
		finally
		{if(iRAFCache.get(pFile)!=lRAFE) lRAFE.Close();}
		return lWC;
	} // Read()

	//=========================================================================
	//
	//
	//
	//=========================================================================
	void Close(File pFile)
	{
		// The entry is closed here directly after leaving the cache.
		TRAFEntry lRAFE = (TRAFEntry) iRAFCache.remove(pFile);
		if(lRAFE!=null)
		{
			try{lRAFE.Close();}catch(Throwable T){}
		} // if(lRAFE!=null)
	} // Close()

	//=========================================================================
	//
	//
	//
	//=========================================================================
	boolean Delete(File pFile)
	{
		// The file handle is released before the file is deleted.
		Close(pFile);
		return pFile.delete();
	} // Delete()

	//=========================================================================
	//
	//
	//
	//=========================================================================
	boolean Write(File pFile, byte[] pData)
	{
		iWriteRequests++;
		// With a single writer, the high-water check measures that writer's own queue; otherwise
		// it measures the shared queue.
		SimpleQueue lLRQ = iLogWriters.length <= 1 ? iLogWriters[0].iQue : iLogRequestQueue;
		int lTry = 0;
		int lLength = lLRQ.NbrOfEntries();
		if((lLength + 1) > iQueueMaxLength)
			iQueueMaxLength = lLength + 1;
		// Waits up to ten times three seconds, about 30 seconds, while the queue is above high
		// water; after ten sleeps the request is not queued and false is returned.
		while ((lTry < 10) && (lLength > iHighWater))
		{
			sLogger.error("streaming data into logfiles: highwater reached : "+lLength+" HW="+iHighWater);
			try
			{Thread.sleep(3000);}
			catch(Throwable T){}
			lLength = lLRQ.NbrOfEntries();
			lTry++;
		}
		if(lTry>=10)
		{
			sLogger.fatal("Problem streaming data into logfiles: queue length continuously exceeded "+iHighWater);
			return false;
		}
		TLogRequest lLR = new TLogRequest(pFile, pData);
		// Under the shared queue's lock each writer is offered the request: SubmitMatching returns
		// 1 when that writer is busy with the same file name and took it, 0 when it is idle (the
		// first idle one is remembered) and -1 when it is busy with another file.
		if (iLogWriters.length > 1)
		{
			TWriter lP = null;
			synchronized (iLogRequestQueue)
			{
				for (int i = 0; i < iLogWriters.length; i++)
				{
					switch (iLogWriters[i].SubmitMatching(lLR))
					{
						case 1: return true;
						case 0: if (lP == null) lP = iLogWriters[i];
								break;
					} // switch()
				} // for(int i=0;i<iLogWriters.length;i++)
				// No writer took it, so it is queued and the search for an idle writer starts at
				// the first idle one found above.
				iLogRequestQueue.AddQueueEntry(lLR);
				SignalWriteQueueReconsideration(lP);
			}
		} // if(iLogWriters.length>1)
		else
			iLogWriters[0].SubmitForced(lLR);
		return true;
	} // Write()

	//=========================================================================
	//
	//
	//
	//=========================================================================
	private void SignalWriteQueueReconsideration(TWriter pP)
	{
		// Moves one request from the head of the shared queue to the first idle writer, searching
		// round-robin from pP's index, e.g. with three writers and pP index 1 the order is 1, 2,
		// 0. Further requests move when that writer drains its own queue and calls back here.
		if (iLogWriters.length <= 1) return;
		synchronized (iLogRequestQueue)
		{
			if (iLogRequestQueue.IsEmpty()) return;
			int lInit = pP == null ? 0 : pP.iNr;
			for (int i = 0; i < iLogWriters.length; i++)
			{
				TWriter lW = iLogWriters[(lInit + i) % iLogWriters.length];
				if (lW.isIdle())
				{
					try
					{lW.SubmitForced((TLogRequest) iLogRequestQueue.GetHeadEntry(10L));}
					catch (Throwable T)
					{sLogger.error("Problem forwarding log-request to writer.",T);}
					break;
				} // if(lW.isIdle())
			} // for(int i=0;i<iLogWriters.length;i++) 
		} // synchronized(iLogRequestQueue)
  	} // SignalWriteQueueReconsideration()

	//=========================================================================
	//
	//
	//
	//=========================================================================
	private void DoWrite(File pFile, byte[] pData)
	{
		// Write returns false once the entry has been closed, e.g. by cache eviction, so the next
		// try fetches or reopens it through GetRAFEntry; errors are logged and the loop gives up
		// after five attempts.
		TRAFEntry lRAFE = null;
		int lTries = 5;
		while(lTries>0)
		{
			try
			{
				lRAFE = GetRAFEntry(pFile, true);
				if(lRAFE.Write(pData))
					break;
				// else, our reference was definitely closed !;
				lTries--;
			}
			catch(Throwable T)
			{
				sLogger.error("Problem streaming into "+pFile, T);
				lTries--;
			}
		} // while
	} // DoWrite()

	//=========================================================================
	//
	//
	//
	//=========================================================================
	private TRAFEntry GetRAFEntry(File pFile, boolean pErrorIfNotExists) throws Exception
	{
		// Lookup, creation and insertion happen under the cache's lock, so two threads cannot open
		// two entries for one file. A failing open is retried up to three times, and the third
		// failure is thrown wrapped. With pErrorIfNotExists false a new entry is not cached and
		// the caller must close it, as Read does.
		TRAFEntry lRAF = null;
		int lTries = 3;
		iCacheAccesses++;
		while((lRAF==null)&&(lTries>0))
		{
			lTries--;
			try
			{
				synchronized(iRAFCache)
				{
					lRAF = (TRAFEntry) iRAFCache.get(pFile);
					if(lRAF==null)
					{
						lRAF = new TRAFEntry(pFile);
						if(pErrorIfNotExists)
						{
							iRAFCache.put(pFile, lRAF);
							iCacheNoHits++;
						} // if(pErrorIfNotExists)
					}
					else
						iCacheHits++;
				} // synchronized(iRAFCache)
			}
			catch(Exception Q)
			{
				if(lTries>0) sLogger.warn("retrying access to "+pFile);
				else throw new Exception("Log: Problem accessing "+pFile, Q);
			}
		} // while((lRAF==null)&&(lTries>0))
		return lRAF;
	} // GetRAFEntry()

	//=========================================================================
	//
	//=========================================================================
	private final static class TRAFEntry
	{
		/**
		 * iRAF becomes null on Close and every method checks it. iLinesList holds the offsets of
		 * each '\n', after a sentinel -1 at index 0, plus a negative entry for an unterminated
		 * last line. iFPAtEnd says the file pointer is known to be at the end, and iLinesV says
		 * iLinesList matches the file.
		 */
		private RandomAccessFile iRAF;
		private ArrayList<Long> iLinesList;
		private boolean iFPAtEnd, iLinesV;

		TRAFEntry(File pFile) throws Exception
		{
			// Mode "rws" writes content and metadata synchronously and creates a missing file.
			iRAF = new RandomAccessFile(pFile, "rws");
			iFPAtEnd = false;
			iLinesV = false;
			iLinesList = null;
		} // TRAFEntry()

		synchronized void Close() throws IOException
		{
			// The field is cleared before closing, so later calls see the entry as closed even if
			// close throws.
			RandomAccessFile lRAF = iRAF;
			iRAF = null;
			if(lRAF!=null)
				lRAF.close();
		} // Close()

		synchronized long Size() throws IOException
		{
			if(iRAF==null)
				throw new IOException("closed!");
			return iRAF.length();
		} // Size()

		synchronized boolean Write(byte[] pData) throws IOException
		{
			if(iRAF==null)
				return false;
			// Seeks to the end only when a read has moved the pointer; Read and ParseLines leave
			// it at the end and set the flag again.
			if(!iFPAtEnd)
			{
				long lLength = iRAF.length();
				iRAF.seek(lLength);
				iFPAtEnd=true;
			}
			iRAF.write(pData);
			// Any append invalidates the line index, so the next line query rescans.
			iLinesV = false;
			return true;
		} // Write()

		synchronized byte[] ReadBlock(int pFromByte, int pToByte) throws IOException
		{
			if(iRAF==null)
				throw new IOException("closed!");

			// pToByte is inclusive: 10 to 19 gives 10 bytes. Bytes past the end of the file come
			// back as '?' with a warning.
			byte[] lWC = new byte[pToByte-pFromByte+1];
			iRAF.seek((long) pFromByte);
			boolean i = ReadBytes(lWC, lWC.length);
			iFPAtEnd=false;
			if(!i) sLogger.warn("Log_TEngine:ReadBlock:are you not asking too much ?:"+pToByte);
			return lWC;
		} // ReadBlock()

		synchronized byte[] Read(int pMaxSize) throws IOException
		{
			if(iRAF==null)
				throw new IOException("closed!");
			long lLength = iRAF.length();
			// Since lLength is not above the int pMaxSize, the cast below cannot overflow.
			if(lLength>pMaxSize)
				throw new IOException("Blow up request refused: file too big:"+lLength);
			byte[] lWC = new byte[(int) lLength];
			iRAF.seek((long) 0);
			ReadBytes(lWC, lWC.length);
			iFPAtEnd=true;
			return lWC;
		} // Read()

		synchronized byte[] ReadLines(long pFrom, long pTo) throws Exception
		{
			if(iRAF==null)
				throw new IOException("closed!");
			if(!iLinesV) ParseLines();

			// Line n starts one byte past the offset at index n and ends at the offset at index
			// pTo+1, newline included. For "ab\ncd\n" the list is [-1,2,5], so ReadLines(1,1)
			// reads bytes 3 to 5, "cd\n". Indices out of range throw from ArrayList.
			long lS = 1+iLinesList.get((int) pFrom).longValue();
			long lE = iLinesList.get(1+(int) pTo).longValue();

			// a negative entry marks an unterminated last line
			if(lE<0)	lE = -1*lE-1;
			byte[] lWC = new byte[(int) (lE+1-lS)];

			iFPAtEnd = false;
			iRAF.seek(lS);

			ReadBytes(lWC, lWC.length);
			return lWC;
		} // ReadLines()

		synchronized long NbrOfLines() throws IOException
		{
			if(iRAF==null)
				throw new IOException("closed!");
			if(!iLinesV) ParseLines();
			// The sentinel is not a line; an unterminated last line counts, so "ab\ncd" gives 2
			// and an empty file gives 0.
			return iLinesList.size()-1;
		} // NbrOfLines()

		/**
		 * Rescans only from after the last known newline. A trailing negative entry is dropped and
		 * scanning resumes after the newline before it. A list holding only the sentinel, which is
		 * itself -1, is reset and rescanned from byte 0.
		 */
		private void ParseLines() throws IOException
		{
			long lP = 0;
			if(iLinesList==null)
			{
				iLinesList = new ArrayList<Long>(200);
				iLinesList.add(new Long(-1));
			}
			else
			{
				long lI = iLinesList.get(iLinesList.size()-1).longValue();
				if(lI<0)
				{
					if(iLinesList.size()>1)
					{
						lI = iLinesList.get(iLinesList.size()-2).longValue();
						iLinesList.remove(iLinesList.size()-1);
						lP = 1 + lI;
					} // if(iLinesList.size()>1)
					else
					{
						iLinesList.clear();
						iLinesList.add(new Long(-1));
					}
				} // if(lI<0)
				else
					lP = 1 + lI;
			} // else (not just created)

    		iRAF.seek(lP);
    		byte[] lB = new byte[1024];
    		int i, j, lL = 1;

    		while(true)
    		{
    			i = iRAF.read(lB);
    			if(i<0) break;
    			for(j=0;j<i;j++)
    			{
    				if(lB[j]=='\n')
    					iLinesList.add(new Long(lP));
    				lP++;
    			} // for(j=0;j<i;j++)
    			// Only the last buffer read decides whether the file ends with a newline.
    			if(lB[i-1]=='\n')
    				lL=1;
    			else
    				lL=0;
    		} // while(true)
    		// lP now equals the file length, stored negated so ReadLines can decode the last byte
    		// index as lP-1.
    		if(lL==0)
    			iLinesList.add(new Long(-1*lP));
    		iLinesV = true;
    		iFPAtEnd= true;
		} // ParseLines()

		/**
		 * Loops because read may return fewer bytes than asked; at end of file the rest of the
		 * buffer is filled with '?' and false is returned.
		 */
		private boolean ReadBytes(byte[] pBuf, int pNB) throws IOException
		{
			boolean lRet = true;
			int i, lTmp = 0;
			while(lTmp<pNB)
			{
				i = iRAF.read(pBuf, lTmp, pNB-lTmp);
				if(i>=0)
					lTmp+=i;
				else
				{
					for(i=lTmp;i<pBuf.length;i++)
						pBuf[i] = '?';
					lRet = false;
					break;
				}
			}
			return lRet;
		} // ReadBytes()

	} // class TRAFEntry

	//=========================================================================
	//
	//=========================================================================
	private final static class TLogRequest extends SimpleQueueEntry
	{
		private byte[] iData;

		TLogRequest(File pFile, byte[] pData)
		{
			// The target file is kept as the entry's task description and read back with
			// GetTaskDescription.
			super(pFile);
			iData = pData;
		} // TLogRequest()

	} // class TLogRequest

	//=========================================================================
	//
	//
	//
	//=========================================================================
	private static class TRAFCloser implements CacheListener
	{
		private long iCacheClosures;
		
		//=================================================================
		//
		//
		//
		//=================================================================
		public void EntryRemoved(Object pID, Object pObject)
		{
			try
			{
				TRAFEntry lRAFE = (TRAFEntry) pObject;
				// Counts and closes each entry the cache removes; errors are ignored.
				iCacheClosures++;
				lRAFE.Close();
			} // try
			catch(Throwable T) {} // best effort ...
		} // EntryRemoved()
	} // class TRAFCloser

	//=========================================================================
	//
	//=========================================================================
	private class TWriter implements Runnable
	{
		/**
		 * iCurrentFile non-null means the writer is busy with that file; it is read and set only
		 * while holding iQue's monitor.
		 */
		private int  		iNr;
		private String  	iName;
		private Thread  	iThread;
		private SimpleQueue iQue;
		private File		iCurrentFile;
		
		private long		iQMaxLength, iRequestsProcessed, iRequestsError, iContextSwitches;
		
		//=================================================================
		//
		//
		//
		//=================================================================
		TWriter(int pNr, String pName)
		{
			iNr = pNr;
			iName = pName;
			iQue = new SimpleQueue(100,30);
		} // TWriter()

		//=================================================================
		//
		//
		//
		//=================================================================
		Hashtable<String, Object> getDebugInfo()
		{
			Hashtable<String, Object> lW = new Hashtable<String, Object>(4);
				lW.put("Name", iName);
				lW.put("Queue-length",iQue.NbrOfEntries());
				lW.put("Queue-maxlength",iQMaxLength);
				lW.put("ContextSwitches",iContextSwitches);
				lW.put("LogRequests-processed",iRequestsProcessed);
				lW.put("LogRequests-error",iRequestsError);
			return lW;
		} // getDebugInfo()

		//=================================================================
		//
		//
		//
		//=================================================================
		void Start()
		{
			// Starts a thread only if none is running; run clears iThread when it ends, so Start
			// can start a new one.
			if(iThread==null)
			{
				iThread = new Thread(this,iName);
				iThread.setDaemon(true);
				iThread.setPriority(Thread.MAX_PRIORITY);
				iThread.start();
			} // if(iThread==null)
		} // Start()

		//=================================================================
		//
		//
		//
		//=================================================================
		void Stop()
		{
			iQue.StopWorking();
		} // Stop()
		
		//=================================================================
		//
		//
		//
		//=================================================================
		boolean isIdle()
		{
			boolean lR;
			synchronized(iQue)
			{lR = iCurrentFile==null;}
			return lR;
		} // isIdle()
		
		//=================================================================
		//
		//
		//
		//=================================================================
		boolean SubmitForced(TLogRequest pLR)
		{
			if(pLR==null)
				return false;
			synchronized(iQue)
			{
				// The writer takes the request's file as its current file whatever it held before,
				// so later requests for that name match it.
				iCurrentFile = (File) pLR.GetTaskDescription();
				iQue.AddQueueEntry(pLR, false);
				int lN = iQue.NbrOfEntries();
				if(lN>iQMaxLength)
					iQMaxLength = lN;
			}
			return true;
		} // SubmitForced()
		
		//=================================================================
		//
		//
		//
		//=================================================================
		int SubmitMatching(TLogRequest pLR)
		{
			if(pLR==null)
				return -1;
			synchronized(iQue)
			{
				if(iCurrentFile==null)
					return 0;
				File lFile = (File) pLR.GetTaskDescription();
				// Only base names are compared, so same-named files in different directories share
				// a writer.
				if(iCurrentFile.getName().equals(lFile.getName()))
				{
					iQue.AddQueueEntry(pLR, false);
					int lN = iQue.NbrOfEntries();
					if(lN>iQMaxLength)
						iQMaxLength = lN;
					return 1;
				}
			}
			return -1;
		} // SubmitMatching()
		
		//=================================================================
		//
		//
		//
		//=================================================================
		public void run()
		{
			sLogger.info("started");
  			while(iQue.IsActive())
  			{
  				try
  				{
  					TLogRequest lLR = (TLogRequest) iQue.GetHeadEntry();
  					DoWrite((File) lLR.GetTaskDescription(), lLR.iData);
  					iRequestsProcessed++;
  					boolean lAlsoToAll = false;
  					// The empty check and clearing iCurrentFile share iQue's lock with
  					// SubmitMatching, so no request joins this queue after it is judged empty
  					// while the writer still looks busy.
  					synchronized(iQue)
  					{
  						if(iQue.IsEmpty())
  						{
  							iCurrentFile = null;
  							lAlsoToAll = true;
  							iContextSwitches++;
  						}
  					}
  					// Called after leaving iQue's block, keeping the lock order shared queue
  					// first, then writer queue, that Write also uses.
  					if(lAlsoToAll)
  						Log_TEngine.this.SignalWriteQueueReconsideration(this);
				} // try
				catch(SimpleQueueNotActiveException lC) {}
				catch(Exception lC)
				{
					iRequestsError++;
					sLogger.error("Problem processing LogRequest from queue.",lC);
				} // catch(Exception lC)
	  		} // while(iQue.IsActive())
 			iThread = null;
 			sLogger.info("done");
		} // run()
	} // class TWriter
} // Log_TEngine
