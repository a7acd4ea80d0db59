package com.ralletor.bg.core.server.notify.server;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.dorviza.server.export.E_IPaffer;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * 
 * Implementation of the {@link E_IPaffer} interface.
 *
 */
class NTF_TPaffer implements E_IPaffer {

	/** The logger of this class. */
	private static Logger sLogger = Logger.getLogger("com.ralletor.bg.core.server.notify.server.NTF_TPaffer");

	@Override
	public String Paf(BG_TURL aSrc, BG_TURL aDst) throws Exception {

		String kError = null;
		ArrayList<String> kCallStack = new ArrayList<String>(6);

		
		// locate the packer executable
		String kPafExe = "packermain.exe";
		// The packer is looked up relative to the working directory. The first fallback is the
		// release bin folder, then the debug folder. If it is in none of them, the bare name is
		// run anyway.
		if( ! new File(kPafExe).exists() ) {
			String kBinDir = "..\\bin_ix86";
			if( new File(kBinDir,kPafExe).exists() ) {
				kPafExe  = kBinDir + "\\" + kPafExe;
			} else {
				kBinDir = "..\\bin_ix86dbg";
				if( new File(kBinDir,kPafExe).exists() ) {
					kPafExe  = kBinDir + "\\" + kPafExe;
				}
			}
		}
		Object[] kRes = null;
		String kCallOut = null;
		boolean kDebugLoggingEnabled = sLogger.isDebugEnabled();
		try {
			kCallStack.add(kPafExe);
			// Quotes keep paths containing spaces as single arguments.
			kCallStack.add("\"" + aSrc.toString() + "\"");
			kCallStack.add("\"/out=" + aDst.toString() + "\"");
			if (kDebugLoggingEnabled) {
				kCallOut = kCallStack.get(0) + " " + kCallStack.get(1) +" "+kCallStack.get(2);
				sLogger.info("spawning "+kCallOut);
			}
			// Failing to start the process is logged and returned as the error.
			kRes = ExecuteProcess(kCallStack, null);
		} catch (Throwable t) {
			if (kCallOut == null) {
				kCallOut = kCallStack.get(0) + " " + kCallStack.get(1) +" "+kCallStack.get(2);
			}
			sLogger.error("Problem executing " + kCallOut, t);
			kError = "Problem executing " + kCallOut + ": " + t;
		} finally {
			if (kRes != null ) {
				if (kRes.length >= 2 && kRes[1] != null) {
					// Success is judged from the output text, not the exit code. Any case of
					// "error" in the output makes the whole output the returned error.
					if (kRes[1] instanceof String && ((String) kRes[1]).toLowerCase().indexOf("error") >= 0) {
						if (kCallOut == null) {
							kCallOut = kCallStack.get(0) + " " + kCallStack.get(1) +" "+kCallStack.get(2);
							sLogger.error("Problem executing " + kCallOut);
						}
						kError = kRes[1].toString();
						sLogger.error(kError); 
					}
				}
			}
		}

		// Null means no error was detected.
		return kError;
	}
	
	/**
	 * Executes the given call-stack and returns an object array with the exit code on the first and the
	 * combined output on the second index.
	 * 
	 * @param aCallStack
	 *           the command and its arguments
	 * @param aConsumeOutput
	 *           text written to the process input, can be <code>null</code>
	 * @return the Object[] with exit code and output
	 * @throws Exception
	 */
	private static Object[] ExecuteProcess(List<String> aCallStack, String aConsumeOutput) throws Exception {
	
		ProcessBuilder kPb = new ProcessBuilder(aCallStack);
		// With stderr merged into stdout, one reader thread drains everything.
		kPb.redirectErrorStream(true);// redirect stderr to stdout
		Process kP = kPb.start();
	
		OutputStream kOS = kP.getOutputStream();
		if (aConsumeOutput != null) {
			kOS.write(aConsumeOutput.getBytes());
			kOS.flush();
		}
		// Closing stdin lets a child that reads input see end of stream instead of waiting.
		kOS.close();
	
		// get stdout and start gobbling
		TGobbler kGobbler = new TGobbler(kP.getInputStream());
		// The output is read concurrently with waitFor, so the child does not stall on a full
		// pipe.
		kGobbler.start();
	
		kP.waitFor();
		kGobbler.join();
		int kReturnCode = kP.exitValue();
	
		return new Object[] { kReturnCode, kGobbler.getOutputString() };
	
	}
	private static class TGobbler extends Thread {
		private InputStream iIs;
		private StringWriter iOutput;
	
		TGobbler(InputStream aIs) {
			super("TGobbler");
			iIs = aIs;
			iOutput = new StringWriter(512);
			// As a daemon thread it never keeps the JVM alive.
			setDaemon(true);
		}
	
		String getOutputString() {
			return iOutput.toString();
		}
	
		@Override
		public void run() {
			try {
				InputStreamReader kIsR = new InputStreamReader(iIs);
				BufferedReader kBr = new BufferedReader(kIsR);
	
				String kLine;
				while ((kLine = kBr.readLine()) != null) {
					iOutput.append(kLine);
					// Lines are rejoined with the platform line separator, whatever the child
					// wrote.
					iOutput.append(System.getProperty("line.separator"));
				}
	
			} catch (Throwable exc) {
			}
		}
	}


}
