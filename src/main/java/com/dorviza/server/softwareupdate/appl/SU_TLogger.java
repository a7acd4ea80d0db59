/*
 * Copies standard output and error into a log file named after the start time. initialize picks a
 * log folder, opens the file, and replaces System.out and System.err with print streams that send
 * every byte to both the original console stream and the file. Both replacement streams share one
 * FileOutputStream, so out and err text end up interleaved in the same file. Any setup failure is
 * printed, and the original streams stay in place.
 */
package com.dorviza.server.softwareupdate.appl;

import com.ralletor.bg.core.server.ui.general.BG_TSystem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SU_TLogger {

	/**
	 * Names resolve to the second, so two starts within the same second get the same name, and the
	 * later one truncates the file.
	 */
	private static final DateFormat sDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss"); 

	public static void initialize() {
		try {
			File theLogFile = getLogFile();
			FileOutputStream theFileStream = new FileOutputStream(theLogFile);
			PrintStream theOutPrintStream = new PrintStream(new CompoundOutputStream(System.out, theFileStream));
			PrintStream theErrPrintStream = new PrintStream(new CompoundOutputStream(System.err, theFileStream));
			System.setOut(theOutPrintStream);
			System.setErr(theErrPrintStream);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static File getLogFile() {
		File theLogDir = null;

		// The system property SU_LOGDIR can send the log file to a specific folder
		String theLogDirString = System.getProperty("SU_LOGDIR");
		// SU_LOGDIR takes priority. Without it, macOS uses a folder under the user's Library/Logs,
		// and other systems use the JVM temp folder.
		if (theLogDirString != null)
			theLogDir = new File(theLogDirString);

		if (theLogDir == null) {
			if (BG_TSystem.MAC_OS_X)
				theLogDir = new File(System.getProperty("user.home") + "/Library/Logs/Examplesoft");
			else
				theLogDir = new File(System.getProperty("java.io.tmpdir"));
		}

		// The mkdirs result is ignored; if the folder cannot be made, opening the file fails and
		// initialize catches it.
		if (!theLogDir.exists())
			theLogDir.mkdirs();

		return new File(theLogDir, "SoftwareUpdate_" + sDateFormat.format(new Date()) + ".log"); 
	}
	
	/**
	 * Each call goes to the first stream and then the second. If the first throws, the second is
	 * skipped. close closes both.
	 */
	private static class CompoundOutputStream extends OutputStream {

		private OutputStream iOutputStream1;
		private OutputStream iOutputStream2;

		public CompoundOutputStream(OutputStream inOutputStream1, OutputStream inOutputStream2) {
			iOutputStream1 = inOutputStream1;
			iOutputStream2 = inOutputStream2;
		}

		@Override
		public void write(int b) throws IOException {
			iOutputStream1.write(b);
			iOutputStream2.write(b);
		}

		@Override
		public void write(byte[] b) throws IOException {
			iOutputStream1.write(b);
			iOutputStream2.write(b);
		}

		@Override
		public void write(byte[] b, int off, int len) throws IOException {
			iOutputStream1.write(b, off, len);
			iOutputStream2.write(b, off, len);
		}

		@Override
		public void flush() throws IOException {
			iOutputStream1.flush();
			iOutputStream2.flush();
		}

		@Override
		public void close() throws IOException {
			iOutputStream1.close();
			iOutputStream2.close();
		}
	}
	
	private SU_TLogger() {
		// empty private constructor to avoid instantiation
	}
}
