package com.ralletor.bg.print.preflight.server.commandLine;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.print.preflight.server.AbstractExecutor;
import com.ralletor.bg.print.preflight.server.PreflightExecutorException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

/**
 * Base class for Executors using the command line to launch the application
 */

public abstract class CommandLineExecutor extends AbstractExecutor {

	/**
	 * Process as obtained during execute()
	 */
	private Process process;


	/**
	 * The url to the lib folder given as init param
	 */
	private BG_TURL execLoc;
	/**
	 * The report language given as init param
	 */
	private String repLang;
	/**
	 * The report unit given as init param
	 */
	private String repUnit;
	/**
	 * The report type given as init param
	 */
	private String repType;


	/**
	 * Init the variables for the reports.
	 */

	public void setInitParams(Hashtable params) throws Exception {
		repLang  = (String)params.get("Language");
		repUnit = (String)params.get("Unit");
		repType = (String)params.get("ReportType");

		execLoc = (BG_TURL)params.get("CmdLinePath");
		if (execLoc == null) {
			throw new IllegalArgumentException("Required property CmdLinePath not defined.");
		}
	}

	protected final BG_TURL getExecLocation() {
		return execLoc;
	}

	protected final String getReportLanguage() {
		return repLang;
	}
	protected final String getReportUnit() {
		return repUnit;
	}
	protected final String getReportType() {
		return repType;
	}

	/**
	 * Construct the command arguments to execute
	 */

	abstract protected String constructCommandLine(BG_TURL[] aParams) throws Exception;

	/**
	 * Construct the environment variables to apply
	 */

	protected abstract String[] constructEnvVariables(BG_TURL[] aParams) throws Exception;

	abstract protected File getWorkingDir(BG_TURL[] aParams) throws Exception;

	/**
	 * Create the processor that will handle the input and the output of the process
	 */
	protected OutputProcessor createOutputProcessor() {
		return new DefaultOutputProcessor(getTask());
	}


	public final int execute(BG_TURL[] aparams) throws PreflightExecutorException {

		try {
			Thread t_input=null;
			Thread t_error=null;
			String cmdLine = constructCommandLine(aparams);
			this.getTask().SetProgress(15);
			process = Runtime.getRuntime().exec(cmdLine,constructEnvVariables(aparams),getWorkingDir(aparams));
			OutputProcessor oProc = createOutputProcessor();
			OutputWrapper oEcho = new OutputWrapper(oProc, process.getInputStream(), false);
			OutputWrapper oErr = new OutputWrapper(oProc, process.getErrorStream(), true);
			t_input = new Thread(oEcho);
			t_error = new Thread(oErr);
			t_input.start();
			t_error.start();
			this.getTask().SetProgress(20);
			int ret = process.waitFor();
			t_input.join(2000);
			t_input = null;
			t_error.join(2000);
			t_error = null;
			this.getTask().SetProgress(90);
			ret = postProcess(ret);
			return ret;
		} catch (IOException e) {
			e.printStackTrace();
			throw new PreflightExecutorException("IO exception", e);
		} catch (java.lang.InterruptedException e) {
			e.printStackTrace();
			throw new PreflightExecutorException("Interrupted", e);
		} catch (Exception e) {
			e.printStackTrace();
			if (e instanceof PreflightExecutorException)
				throw (PreflightExecutorException)e;
			else
				throw new PreflightExecutorException("Interrupted", e);
		}
	}

	/**
	 * 
	 * Method will be called at the end of the processing and it will give the possibility to do different result mapping
	 */

	protected int postProcess(int returnVal) throws Exception {
		return 0;
	}

	/**
	 * The wrapper class to run a Runnable on the output of the running process
	 */

	private static class OutputWrapper implements Runnable {
		private OutputProcessor proc;
		private BufferedReader reader;
		private boolean error;

		public OutputWrapper(OutputProcessor aproc, InputStream s, boolean err) {
			reader = new BufferedReader(new InputStreamReader(s));
			proc = aproc;
			error = err;
		}

		public void run() {
			try {
				String line = reader.readLine();
				while (line!=null) {
					if (error) {
						proc.processStandardError(line);
					} else {
						proc.processStandardOutput(line);
					}
					line = reader.readLine();
				}
			} catch (IOException e) {
				proc.processStandardError("IO Error "+e.getMessage());
				e.printStackTrace();
			}
		}
	}

	public final boolean interruptExecution() {
		if (process!=null) {
			process.destroy();
		}
		return true;
	}

}
