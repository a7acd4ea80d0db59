package com.dorviza.server.load.utl;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import com.dorviza.server.load.utl.LD_TSummary.TAEUsrSample;
import com.dorviza.server.load.utl.LD_TSummary.TNodeSample;
import com.dorviza.server.load.utl.LD_TSummary.TQueueSample;
import com.dorviza.server.load.utl.LD_TSummary.TSample;

public class LD_TRecordingHandler {
	private static Logger sLogger = Logger.getLogger(LD_TRecordingHandler.class);
	private static final String sRecPrefix = "LDRec_";

	static final String sStateFinished = "Finished";
	static final String sStateRecording = "Recording";

	private String iHost;
	private TRecordingSession iRecordingSession;
	private SimpleDateFormat iDateFmt1;
	private SimpleDateFormat iDateFmt2;
	private File iFolder;
	private LD_TSummary iSummary;
	
	/**
	 * Creates an Object which handles LD_TSummary Recordings.
	 */
	public LD_TRecordingHandler(String inHost) {
		iHost = inHost;
		iDateFmt1 = new SimpleDateFormat("yyyyMMddHHmmss");
		iDateFmt2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	}

	static class TRecFile {
		File iFolder;
		String iState;
		String iNam;
		/**
		 * The time at which Recording started in format yyyy-MM-dd HH:mm:ss
		 */
		String iStarted;
		
		TRecFile(File aFolder) { iFolder = aFolder; }
	}

	/** Set Summary Object whose results is recorded.
	 * @param aSummary
	 */
	public void setSummary(LD_TSummary aSummary) { this.iSummary = aSummary; }
	
	public void setFolder(File aFolder) { this.iFolder = aFolder; }

	File getFolder() { return iFolder; }

	/**
	 * @return true if actively recording, false otherwise
	 */
	boolean isRecording() { return (iRecordingSession != null); }

	/**
	 * @return list of recordings as summary, newest first
	 */
	ArrayList<TRecFile> list() {
		ArrayList<TRecFile> ar = new ArrayList<TRecFile>(50);
		// Local copy, so a concurrent stop cannot null the session between the check and the use.
		TRecordingSession recSess = iRecordingSession;
		if (iFolder == null)
			return ar;
		File[] lst = iFolder.listFiles(new TFileFilter());
		if (lst == null)
			return ar;
		TRecFile rf;
		// Walks the listing backwards, so the last-listed folder comes first.
		for (int i = lst.length - 1; i >= 0; i--) {
			ar.add(rf = new TRecFile(lst[i]));
			rf.iNam = calcHost(lst[i].getName());
			rf.iStarted = calcStartTime(lst[i].getName());
			// The active session counts as Recording even before its first sample has created the
			// marker file.
			if (recSess != null && lst[i].equals(recSess.iRecFolder))
				rf.iState = sStateRecording;
			else
				rf.iState = (new File(lst[i], "recording.txt").exists()) ? sStateRecording : sStateFinished;
		}
		return ar;
	}

	/**
	 * removes a specified RecFile results
	 * 
	 * @param aRecFile TRecFile
	 */
	void removeRecording(TRecFile aRecFile) {
		// Only direct children are deleted; the folder delete fails if it still holds subfolders.
		File[] lst = aRecFile.iFolder.listFiles();
		if (lst != null)
			for (int i = 0; i < lst.length; i++)
				lst[i].delete();
		// folder itself
		aRecFile.iFolder.delete();
	}

	/**
	 * @param aName
	 * @return host or empty string if unable to calculate
	 */
	private static String calcHost(String aName) {
		String res = "";
		try {
			// Host is the text between the prefix and the next underscore, e.g.
			// "LDRec_srv1_<yyyyMMddHHmmss>" gives "srv1"; a host holding "_" yields only its first
			// part.
			int i = aName.indexOf("_", sRecPrefix.length());
			if (i < 0)
				return "";
			res = aName.substring(sRecPrefix.length(), i);
		} catch (Throwable _t) {
		}
		return res;
	}

	/**
	 * @param aName
	 * @return start-time or empty string if unable to calculate
	 */
	private String calcStartTime(String aName) {
		String res = "";
		try {
			int pos = aName.lastIndexOf("_");
			if (pos < 0)
				return "";
			// Text after the last underscore is read as yyyyMMddHHmmss and rewritten as yyyy-MM-dd
			// HH:mm:ss; if it does not parse, the result stays "".
			res = iDateFmt2.format(iDateFmt1.parse(aName.substring(pos + 1)));
		} catch (Throwable _t) {
		}
		return res;
	}

	/** Creates a recording-folder, and returns it.
	 */
	synchronized File prepRecordingFolder() {
		// Name carries the start time to the second, so two starts within one second use the same
		// folder and reopening its files truncates them.
		File recFol = new File(iFolder, sRecPrefix+iHost+"_"+iDateFmt1.format(new Date()));
		recFol.mkdirs();
		return recFol;
	}

	/** Starts Recording of Summaries in a new recording-folder
	 */
	public synchronized void startRecording() {
		// The old session is not joined here, so its thread may still be flushing while the new
		// one starts.
		stopRecording(false);
		iRecordingSession = new TRecordingSession(prepRecordingFolder());
		iRecordingSession.start();
		iSummary.addSampleListener(iRecordingSession);
	}

	/**
	 * Stops recording, by deactivating the event thread and removing session
	 * 
	 * @param aJoinWithThread
	 */
	public void stopRecording(boolean aJoinWithThread) {
		TRecordingSession oldSess;
		// The session is detached under the lock, but stopped outside it, so waiting up to 10 s
		// for the thread never holds this handler's lock.
		synchronized (this) {
			oldSess = iRecordingSession;
			iRecordingSession = null;
			if (oldSess != null)
				iSummary.removeSampleListener(oldSess);
		}
		// after leaving synchronized, stop previous Recording
		if (oldSess != null)
			oldSess.stop(aJoinWithThread);
	}

	/**
	 * Filter used to list the Recorded SummarySamples, only shows
	 * recording-folders
	 */
	private static class TFileFilter implements FileFilter {
		/**
		 * @see java.io.FileFilter#accept(java.io.File)
		 */
		@Override
		public boolean accept(File aFile) {
			if (!aFile.isDirectory())
				return false;
			return aFile.getName().startsWith(sRecPrefix);
		}
	}

	/**
	 * Records Samples Asynchronously
	 */
	private static class TRecordingSession implements Runnable, LD_ISummarySampleListener {
		private File iRecFolder;
		private Thread iThread;
		private boolean iContinue;
		private ArrayBlockingQueue<LD_TSummary.TSample> iQueue;
		private long iPrevSampleTim = 0L;

		/**
		 * Creates Recording Session
		 * 
		 * @param aFolder specifies folder-location for recording
		 */
		TRecordingSession(File aFolder) {
			iRecFolder = aFolder;
			iQueue = new ArrayBlockingQueue<LD_TSummary.TSample>(50);
		}

		/**
		 * event-handler, which adds Sample to queue. If Queue blocks more than 10 secs,
		 * sample is discarded.
		 * 
		 * @see com.dorviza.server.load.utl.LD_ISummarySampleListener#whenNewSample(com.dorviza.server.load.utl.LD_TSummary.TSample)
		 */
		@Override
		public void whenNewSample(LD_TSummary.TSample aSample) {
			if (!iContinue)
				return;
			// maybe this is a recent cached value, which we have already processed .. if
			// yes, we won't process it again
			if (aSample.iSampledAt <= iPrevSampleTim)
				return;
			iPrevSampleTim = aSample.iSampledAt;
			try {
				// With all 50 slots full, the calling thread waits up to 10 seconds; after that
				// the sample is lost and only logged.
				if (!iQueue.offer(aSample, 10L, TimeUnit.SECONDS))
					sLogger.error("Problem adding Sample into queue.");
			} catch (Throwable _t) {
			} // should not occur anyway
		}

		/**
		 * Start the recording Process
		 */
		void start() {
			if (iThread != null)
				return;
			iContinue = true;
			// Daemon thread, so a session still writing never keeps the JVM from exiting.
			iThread = new Thread(this, "Recording-" + iRecFolder.getName().substring(sRecPrefix.length() + 1));
			iThread.setDaemon(true);
			iThread.start();
		}

		/**
		 * stop the recording worker-thread
		 * 
		 * @param aJoinWithThread
		 */
		void stop(boolean aJoinWithThread) {
			Thread thr = iThread;
			iContinue = false;
			synchronized (iQueue) {
				iQueue.notifyAll();
			}
			// wait worker-thread to die if required
			if (aJoinWithThread && thr != null)
				try {
					thr.join(10000L);
				} catch (Throwable _t) {
				}
		}

		/**
		 * @see java.lang.Runnable#run()
		 */
		@Override
		public void run() {
			TSummaryStreamer recorder = new TSummaryStreamer(iRecFolder);
			TSample sam;
			// Keeps draining after stop clears iContinue, so samples already queued are still
			// written before the files are closed.
			while (iContinue || !iQueue.isEmpty()) {
				try {
					sam = null;
					// The 300 ms timeout makes the loop recheck iContinue, so a stopped session
					// ends within about that time once the queue is empty.
					sam = iQueue.poll(300, TimeUnit.MILLISECONDS);
					if (sam != null)
						recorder.stream(sam);
				} catch (Throwable _t) {
					sLogger.error("Problem processing summary-sample-received event.", _t);
				}
			}
			recorder.close();
			iThread = null;
		}
	}

	/**
	 * Class which writes the samples into individual CSV-Files, which are easy to view
	 * afterwards
	 */
	private static class TSummaryStreamer {
		private File iBaseFolder;
		private String iFieldSep = ",";
		private String iLineSep = "\n";
		private StringBuilder iBuf1;
		private char[] iBuf2;
		private BufferedWriter iBOutAEUsrs, iBOutQueues, iBOutSumQueues, iBOutNodeOv;
		private Hashtable<String, BufferedWriter> iBOutNodes;

		TSummaryStreamer(File aBaseFolder) {
			iBaseFolder = aBaseFolder;
			iBuf1 = new StringBuilder(1024);
			iBuf2 = new char[4096];
			iBOutNodes = new Hashtable<String, BufferedWriter>(8);
		}

		/**
		 * Transforms the Sample into each files
		 * 
		 * @throws Exception
		 */
		void stream(TSample aSample) throws Exception {
			BufferedWriter bfo;
			// initialise writers and write the marker-file
			if (iBOutAEUsrs == null) {
				bfo = createOutStream("recording.txt");
				iBuf1.setLength(0);
				iBuf1.append(" ");
				dumpInto(bfo);
				closeStream(bfo);
				// create all other out-streams
				iBOutAEUsrs = createOutStream("aeusers.csv");
				iBOutQueues = createOutStream("queues.csv");
				iBOutNodeOv = createOutStream("nodes.csv");
				iBOutSumQueues = createOutStream("sumqueues.csv");
			}
			// stream
			int i1 = 0, i2 = 0;
			// stream AEUsrs
			iBuf1.setLength(0);
			iBuf1.append(aSample.iSampledAt);
			for (TNodeSample ns1 : aSample.iNodes) {
				i1 += ns1.iNestSessions;
				i2 += ns1.iViewSessions;
			}
			iBuf1.append(iFieldSep).append(i1);
			iBuf1.append(iFieldSep).append(i2);

			for (TAEUsrSample s : aSample.iAEUsrs) {
				iBuf1.append(iFieldSep).append(s.iApp);
				iBuf1.append(iFieldSep).append(s.iNbr);
			}
			iBuf1.append(iLineSep);
			dumpInto(iBOutAEUsrs);
			// stream queues
			i1 = i2 = 0;
			iBuf1.setLength(0);
			iBuf1.append(aSample.iSampledAt);
			for (TQueueSample s : aSample.iQueues) {
				iBuf1.append(iFieldSep).append(s.iNam);
				iBuf1.append(iFieldSep).append(s.iLength);
				if (!"TASKS".equals(s.iNam))
					i1 += s.iLength;
			}
			iBuf1.append(iLineSep);
			dumpInto(iBOutQueues);
			// stream node-specs
			iBuf1.setLength(0);
			iBuf1.append(aSample.iSampledAt);
			for (TNodeSample s : aSample.iNodes) {
				iBuf1.append(iFieldSep).append(s.iNam);
				iBuf1.append(iFieldSep).append(s.iTasks);
				i2 += s.iTasks;
			}
			iBuf1.append(iLineSep);
			dumpInto(iBOutNodeOv);
			// stream sum-queue-counters
			iBuf1.setLength(0);
			iBuf1.append(aSample.iSampledAt);
			iBuf1.append(iFieldSep).append(i2);
			iBuf1.append(iFieldSep).append(i1);
			iBuf1.append(iLineSep);
			dumpInto(iBOutSumQueues);
			// stream node detail
			for (TNodeSample s : aSample.iNodes) {
				// One file per node name, opened when the name first appears and kept until
				// close().
				bfo = iBOutNodes.get(s.iNam);
				if (bfo == null) {
					iBOutNodes.put(s.iNam, bfo = createOutStream("node_" + s.iNam + ".csv"));
				}
				iBuf1.setLength(0);
				iBuf1.append(aSample.iSampledAt);
				iBuf1.append(iFieldSep).append(s.iCPU);
				iBuf1.append(iFieldSep).append(s.iLoad);
				iBuf1.append(iFieldSep).append(s.iTasks);
				iBuf1.append(iFieldSep).append(s.iNestSessions);
				iBuf1.append(iFieldSep).append(s.iViewSessions);
				iBuf1.append(iLineSep);
				dumpInto(bfo);
			}
		}

		/**
		 * Transfer the Contents of StringBuilder to BufferedWriter
		 * 
		 * @throws IOException
		 */
		private void dumpInto(BufferedWriter aBOut) throws IOException {
			int l = iBuf1.length();
			// Grows to twice the needed length, e.g. 5000 chars gives 10000, so later lines rarely
			// reallocate.
			if (l > iBuf2.length) {
				iBuf2 = new char[l * 2];
			}
			iBuf1.getChars(0, l, iBuf2, 0);
			aBOut.write(iBuf2, 0, l);
		}

		/**
		 * @param aName Name of Output Stream
		 * @return output-stream to default folder
		 * @throws IOException
		 */
		private BufferedWriter createOutStream(String aName) throws IOException {
			FileOutputStream fOut = new FileOutputStream(new File(iBaseFolder, aName));
			// Explicit UTF-8, so output does not depend on the platform default charset.
			OutputStreamWriter oOut = new OutputStreamWriter(fOut, Charset.forName("UTF8"));
			return new BufferedWriter(oOut);
		}

		private void closeStream(BufferedWriter aBOut) {
			if (aBOut != null)
				try {
					aBOut.flush();
					aBOut.close();
				} catch (Throwable _t) {
					sLogger.info("Problem closing stream", _t);
				}
		}

		/**
		 * Close all the Output-Streams and delete marker-file to show recording has
		 * finished
		 */
		void close() {
			// Streams are flushed and closed before the marker is deleted, so the folder shows
			// Finished only after its data is written.
			closeStream(iBOutAEUsrs);
			closeStream(iBOutQueues);
			closeStream(iBOutNodeOv);
			closeStream(iBOutSumQueues);
			for (Enumeration<BufferedWriter> e = iBOutNodes.elements(); e.hasMoreElements();)
				closeStream(e.nextElement());
			(new File(iBaseFolder, "recording.txt")).delete();
		}
	}
}
