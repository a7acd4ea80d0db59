/*
 * Writes the JVM's used heap and non-heap memory to a text file from a background thread: one line
 * at once, then one per interval. The constructor opens the file in a per-day folder. Start
 * launches the daemon thread that runs run, and stop clears the loop flag and wakes that thread so
 * it closes the file and exits.
 */
package com.ralletor.bg.core.server.bgmware;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryUsage;
import java.text.SimpleDateFormat;
import java.util.Date;

class BGM_TProcessInfoDumper implements Runnable {
	BGM_TProcessInfoDumper(File aLogRoot, String aPrefix) {
		String  ts      = iFmt.format(new Date());
		         
		// The first eight characters of the yyyyMMddHHmmss stamp are the yyyyMMdd date, which
		// names the folder.
		File    dayDir  = new File(aLogRoot, ts.substring(0,8));
		dayDir.mkdirs();
		
		File    mem     = new File(dayDir, aPrefix+"_"+ts+".txt");
		
		// If the file cannot be opened, iWriter stays null and run ends at its first check without
		// writing.
		try {
			iWriter  = new FileWriter(mem);
		} catch (IOException ex) {
			/* Ignore */
		}
		
		iMemBean = ManagementFactory.getMemoryMXBean();
	}
	
	void start() {
		// A call while a thread is already running does nothing.
		if (iThread == null) {
			iThread = new Thread(this, "ProcessInfoDumper");
			iThread.setDaemon(true);
			iThread.start();
		}
	}
	
	void stop() {
		Thread t = iThread;
		iContinue = false;
		// Notifying under the lock wakes run from its wait at once, not after up to 30 seconds.
		// The join then waits at most one second for it to finish.
		synchronized (this) {
			notifyAll();
		}
		if (t != null) {
			try {
				t.join(1000);
			} catch (InterruptedException ex) {
				/* Ignore */
			}
		}
	}
	
	@Override 
	public void run() {
		StringBuilder sb = new StringBuilder(120);
		long loop = 0;
		while (iContinue) {
			// The first pass skips the wait so a line is written right after start.
			if (loop >0) {
				synchronized (this) {
					try {
						this.wait(iSleepTime);
					} catch (InterruptedException ex) {
						/* Ignore */
					}
				}
			}
			loop++;
			
			// This check comes after the wait, so a stop during the wait ends the loop without
			// writing another line.
			if (!iContinue || iWriter == null) {
				break;
			}
			
			MemoryUsage heap = iMemBean.getHeapMemoryUsage();
			MemoryUsage non = iMemBean.getNonHeapMemoryUsage();
			sb.setLength(0);
			sb.append(iFmt.format(new Date()));
			sb.append(" heap ");
			sb.append(heap.getUsed());
			sb.append(" non-heap ");
			sb.append(non.getUsed());
			sb.append("\n");
			try {
				iWriter.write(sb.toString());
				iWriter.flush();
			} catch (IOException ex) {
				/* Ignore */
			}
		}
		
		if (iWriter!=null) {
			try {
				iWriter.flush();
				iWriter.close();
			} catch (IOException ex) {
				/* Ignore */
			}
		}
		iThread = null;
	}
	
	/** Logging interval, 30 secs. */
	private long                 iSleepTime  = 30*1000;
	
	/** Allows terminating the Thread. */
	private boolean              iContinue   = true;
	
	private Thread               iThread;
	
	private Writer               iWriter;
	
	private MemoryMXBean         iMemBean;
	
	private SimpleDateFormat     iFmt        = new SimpleDateFormat("yyyyMMddHHmmss");
}
