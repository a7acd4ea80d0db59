/*
 * Appends the names of all live JVM threads to tm_threaddump.log in a taskmanager folder, sorted
 * case-insensitively and numbered, under a timestamped header and followed by a dashed separator.
 * Each run adds one such block, so the file keeps growing.
 */
package com.ralletor.bg.core.server.taskmanager.jsrv;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.util.Arrays;
import java.util.Date;

import org.apache.log4j.Logger;

public class TM_TRuleDumpThreads implements Runnable {

	private static Logger sLogger = Logger.getLogger(TM_TRuleDumpThreads.class);

	
	
	public TM_TRuleDumpThreads(){
		// no-op
	}
	
	public void run() {
		java.io.File lFile = null;
		PrintWriter lOutputStream = null;
		try {

			lFile = CalcOutputLocation();
			if (lFile != null) {
			FileOutputStream lFileOutputStream = new FileOutputStream(lFile,true); // NB! append, maybe a lot of stuff to this file...
			lOutputStream = new PrintWriter(lFileOutputStream);         
			// Monitor and synchronizer details are not collected, because only the thread names
			// are used.
			final ThreadInfo[] lAllInfo = ManagementFactory.getThreadMXBean().dumpAllThreads(false, false);
			final String[] lThreadNames = new String[lAllInfo.length];
			for(int i=0; i<lAllInfo.length; i++){
				lThreadNames[i] = lAllInfo[i].getThreadName();
			}
			Arrays.sort(lThreadNames, String.CASE_INSENSITIVE_ORDER);
			lOutputStream.println("TM Thread dump at "+new Date());
			for(int i=0; i<lThreadNames.length; i++){
				lOutputStream.print(" "+i+" : ");
				lOutputStream.println(lThreadNames[i]);
			}
			lOutputStream.println("------------------------");			
			lOutputStream.flush();
			sLogger.info("appended thread dump to "+lFile);
			} else {
			sLogger.error("Problem setting up output file.");
			}
		}
		catch (final Throwable lIgn) {
		sLogger.error("Problem writing threaddump to "+lFile,lIgn);
		}
		finally {
			// Closing the PrintWriter also closes the FileOutputStream it wraps.
			if (lOutputStream != null) {
				try {
					lOutputStream.close();
				}
				catch (final Throwable lIgn) {
				}
			}
		}
	}
	
	
	/**
	 * The base folder comes from the tm.threaddump.dir property, then the DATAROOT property, then
	 * the BG_DATA_FASTSERVER_V100 environment variable, and finally C:\Temp. The taskmanager
	 * subfolder is created if needed, and null is returned if it still does not exist, which run
	 * logs as an error.
	 */
	private static File CalcOutputLocation(){
		File lOut = null;
		String lDirName = System.getProperty("tm.threaddump.dir");
		if(lDirName==null){
			lDirName = System.getProperty("DATAROOT");
			if(lDirName==null){ 
				lDirName = System.getenv("BG_DATA_FASTSERVER_V100");
			}
			if(lDirName==null){
				lDirName = "C:\\Temp";
			}
		}
		final File lDir = new File(lDirName,"taskmanager");
		if(lDir.exists()==false){
			lDir.mkdirs();
		}
		if(lDir.exists()){
			lOut = new File(lDir,"tm_threaddump.log");
		}
		return lOut;
	}	
}
