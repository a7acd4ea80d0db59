/*
 * Runs an external program and waits for it with a time limit, returning its exit code. The
 * command comes either from given arguments or from the first line of a command file, which exec
 * reads and parses on each call; the program is then resolved against that file's directory, and
 * the options -log, -logdir, -logbasename and -params are read. Output, with stderr merged in, is
 * drained by a daemon thread that hands each line to observers and can copy it to a timestamped
 * log file. A second thread waits for the process, so exec can bound its own wait with
 * join(timeout).
 */
package com.dorviza.server.serveradminreact.server;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.TimeoutException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Observers receive each output line of the started program as a String argument.
 */
class CmdStart extends Observable{
	private static Logger sLogger = Logger.getLogger(CmdStart.class);

	/**
	 * Set by -log, -logdir or -logbasename in parseCommandLine; with the argument constructor it
	 * stays false, so no log file is written.
	 */
	private boolean iWriteLog = false;
	private String iLogDir = null;
	private String iLogBaseName = null;
	private final File iDatFile;
	private List<String> iArguments = null;

	public CmdStart(File datfile) {
		super();
		iDatFile = datfile;
	}

	/**
	 * The first argument is the program path; its parent directory becomes the working directory
	 * in exec.
	 */
	public CmdStart(String... arguments) {
		super();
		this.iDatFile = null;
		this.iArguments = Arrays.asList(arguments);
	}

	/**
	 * Observable delivers only when its changed flag is set, so setting it here makes every call,
	 * one per output line, reach the observers.
	 */
	@Override
	public void notifyObservers(Object arg) {
		setChanged();
		super.notifyObservers(arg);
	}

	/**
	 * Waits for the process on its own thread so exec can limit the wait with join; the exit value
	 * stays null until waitFor returns.
	 */
	private static class Worker extends Thread {
		private final Process iProcess;
		private Integer iExitValue;

		private Worker(final Process process) {
			this.iProcess = process;
		}

		public Integer getExitValue() {
			return this.iExitValue;
		}

		@Override
		public void run() {
			try {
				this.iExitValue = this.iProcess.waitFor();
			} catch (final InterruptedException ignore) {
				// Restores the interrupt flag and leaves the exit value null, which exec treats as
				// not finished.
				Thread.currentThread().interrupt();
			}
		}
	}

	private static class StreamGobblerThread extends Thread {
		private static Logger sLogger = Logger.getLogger(StreamGobblerThread.class);

		private final InputStream iInputStream;
		private final File iLogFile;
		private final Observable iObservable;

		public StreamGobblerThread(InputStream is, File logFile, Observable observer) {
			this.iInputStream = is;
			this.iLogFile = logFile;
			this.iObservable = observer;
			// Daemon, so a reader blocked on a stream that never ends does not keep the JVM alive.
			this.setDaemon(true);
		}

		public void run() {
			InputStreamReader inputStreamReader = null;
			BufferedReader bufferedReader = null;
			OutputStreamWriter outputStreamWriter = null;
			BufferedWriter bufferedWriter = null;
			try {
				inputStreamReader = new InputStreamReader(this.iInputStream);
				bufferedReader = new BufferedReader(inputStreamReader);
				String line;
				// The log file is opened only when exec passed one; FileOutputStream starts it
				// empty.
				if (this.iLogFile != null) {
					outputStreamWriter = new OutputStreamWriter(new FileOutputStream(this.iLogFile));
					bufferedWriter = new BufferedWriter(outputStreamWriter);
				}

				while ((line = bufferedReader.readLine()) != null) {
					// Observers are notified before the write, and a failed write is only logged,
					// so the loop keeps draining output.
					this.iObservable.notifyObservers(line);
					try {
						if (bufferedWriter != null) {
							bufferedWriter.write(line);
							bufferedWriter.newLine();
						}
					} catch (IOException e) {
						sLogger.error("Failed to write to ," + this.iLogFile, e);
					}
				}
			} catch (IOException ioe) {
				sLogger.error("", ioe);
			} finally {
				if (bufferedWriter != null) {
					try {
						bufferedWriter.close();
					} catch (IOException ignore) {
					}
				}
				if (outputStreamWriter != null) {
					try {
						outputStreamWriter.close();
					} catch (IOException ignore) {
					}
				}
			}

		}
	}

	/**
	 * Waits up to timeout milliseconds; as Thread.join treats 0 as no limit, a timeout of 0 waits
	 * until the process exits. Throws TimeoutException when no exit value was recorded in that
	 * time.
	 */
	public int exec(final long timeout) throws IOException, InterruptedException, TimeoutException {
		if (iDatFile != null) {
			parseCommandLine(readCommandLine(iDatFile));
		}

		File logFile = null;
		if (iWriteLog) {
			String logDir;
			if (iLogDir != null) {
				logDir = iLogDir;
			} else {
				logDir = System.getProperty("java.io.tmpdir");
			}

			String baseName;
			if (iLogBaseName != null) {
				baseName = iLogBaseName;
			} else {
				baseName = "CMDStart";
			}
			// With base name CMDStart and a start at 14:05:09 on 3 March, the file is
			// CMDStart_0303_140509.log.
			String dateFormat = "_ddMM_HHmmss";
			String dateAfter = new SimpleDateFormat(dateFormat).format(new Date());
			String logFileName = baseName + dateAfter + ".log";

			logFile = new File(logDir, logFileName);
			logFile.getParentFile().mkdirs();
		}

		ProcessBuilder pb = new ProcessBuilder(iArguments);
		// The working directory is the program's folder; a path with no parent gives null, which
		// ProcessBuilder takes as the JVM's current directory.
		pb.directory(new File(iArguments.get(0)).getParentFile());
		// Merging stderr lets one gobbler drain all output, so the child does not stall on a
		// second, unread pipe.
		pb.redirectErrorStream(true);

		sLogger.debug("Starting program:" + pb.command());

		final Process process = pb.start();

		StreamGobblerThread outputGobbler = new StreamGobblerThread(process.getInputStream(), logFile, this);
		outputGobbler.start();

		sLogger.debug("Waiting for the process " + process + " to finish");

		final Worker worker = new Worker(process);
		worker.start();
		try {
			worker.join(timeout);
			if (worker.getExitValue() == null) {
				throw new TimeoutException(pb.command() + " did not stop within timeout:" + timeout);
			}
		} catch (final InterruptedException ex) {
			// Stops the waiting thread, restores this thread's interrupt flag and passes the
			// interruption to the caller.
			worker.interrupt();
			Thread.currentThread().interrupt();
			throw ex;
		} finally {
			// Runs on every path: destroying the process ends its output, so the gobbler's read
			// loop can finish before join(0), which waits without a limit.
			process.destroy();
			sLogger.debug("Waiting for the output grabber thread to finish");
			outputGobbler.join(0);
			sLogger.debug("Output grabber thread finished");
		}

		// Only reached when the exit value is set, so unboxing cannot meet null.
		final int exitValue = worker.getExitValue();
		sLogger.debug("Process " + process + " finished with exit value:" + exitValue);
		return exitValue;
	}

	/**
	 * Replaces each %NAME% with the environment variable of the upper-cased name; unknown names
	 * stay as written. With TEMP set to C:\Tmp, "%temp%\logs" becomes "C:\Tmp\logs".
	 * quoteReplacement keeps $ and \ in the value literal.
	 */
	private String expandEnvironmentVariables(final String line) {
		Pattern pattern = Pattern.compile("%(\\w+)%");
		String env = line;
		Matcher vars = pattern.matcher(env);
		while (vars.find()) {
			String varname = vars.group(1);
			String value = System.getenv(varname.toUpperCase());
			if (value != null) {
				Matcher m = Pattern.compile("%" + Pattern.quote(varname) + "%").matcher(env);
				env = m.replaceAll(Matcher.quoteReplacement(value));
			}
		}
		return env;
	}

	/**
	 * Only the first line, read as UTF-8, is used; an empty file raises IOException.
	 */
	private String readCommandLine(final File datfile) throws IOException {
		try (InputStream dis2 = new FileInputStream(datfile);
				InputStreamReader inputStreamReader = new InputStreamReader(dis2, "UTF-8");
				BufferedReader bufferedReader = new BufferedReader(inputStreamReader);) {
			String commandLine = bufferedReader.readLine();
			if (commandLine == null) {
				throw new IOException("No command line found");
			}
			return commandLine;
		}
	}

	/**
	 * Splits on whitespace outside double quotes and drops the quote characters. Example: prog.exe
	 * -params "a b" gives prog.exe, -params and a b; a bare "" gives no token.
	 */
	private String[] splitCommandline(final String commandline) {
		final List<String> tokens = new ArrayList<String>();

		int pos = 0;
		StringBuilder token = new StringBuilder();
		boolean space = true;
		boolean doublequotes = false; // we are inside double quotes
		while (pos < commandline.length()) {
			char ch = commandline.charAt(pos++);
			// Each quote toggles the state before the separator check, so spaces between two
			// quotes stay inside the token.
			doublequotes ^= ch == '"';

			boolean separator = !doublequotes && Character.isWhitespace(ch);
			// The first non-separator after a run of separators flushes the previous token and
			// starts a new one.
			if (space && !separator) {
				String tokenvalue = token.toString();
				if (!tokenvalue.isEmpty()) {
					tokens.add(tokenvalue);
				}
				token = new StringBuilder();
				if (ch != '"') {
					token.append(ch); // double quotes are removed, only use inner content
				}
			} else if (!separator && ch != '"') {
				token.append(ch); // double quotes are removed, only use inner content
			}
			space = separator;
		}
		String tokenvalue = token.toString();
		if (!tokenvalue.isEmpty()) {
			tokens.add(tokenvalue);
		}
		return tokens.toArray(new String[0]);
	}

	private void parseCommandLine(String commandline) throws IOException {
		String[] parts = splitCommandline(commandline);
		// A blank or whitespace-only line yields no tokens.
		if (parts == null || parts.length == 0) {
			throw new IOException("Empty command line");
		}

		// The program name is taken relative to the command file's folder.
		File programFile = new File(iDatFile.getParent(), parts[0]);

		String paramstring = null;
		// Options follow the program; an unknown word, or a value option with nothing after it, is
		// only logged and skipped. -params takes one token, so several parameters must be quoted
		// together.
		for (int i = 1, n = parts.length; i < n; ++i) {
			if ("-log".equals(parts[i])) {
				iWriteLog = true;
			} else if ("-params".equals(parts[i]) && i + 1 < n) {
				paramstring = parts[++i];
			} else if ("-logdir".equals(parts[i]) && i + 1 < n) {
				iLogDir = expandEnvironmentVariables(parts[++i]);
				iWriteLog = true;
			} else if ("-logbasename".equals(parts[i]) && i + 1 < n) {
				iLogBaseName = parts[++i];
				iWriteLog = true;
			} else {
				sLogger.debug("Skipping program argument " + parts[i]);
			}
		}

		ArrayList<String> arguments = new ArrayList<String>();
		// getCanonicalPath resolves . and .. and may throw IOException.
		arguments.add(programFile.getCanonicalPath());

		if (paramstring != null) {
			// Splits on single whitespace characters, so "a  b" gives a, an empty string and b;
			// each empty piece is passed as the two-character argument "".
			for (String arg : paramstring.split("\\s")){
			    if(arg.isEmpty()) {
			        arg = "\"" + arg + "\"";
			    }
				arguments.add(arg);
			}
		}
		iArguments = arguments;
	}
}
