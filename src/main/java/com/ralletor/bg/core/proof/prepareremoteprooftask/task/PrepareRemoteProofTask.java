/*
 * Runs as a task server that packs one job's files into a zip archive. Execute gathers four source
 * paths from the ticket: the job file from its first input, two strip file paths from its
 * parameters, and a parameter file it writes beside the job file. It then builds the zip path from
 * the OutputPath and FileName parameters, zips the sources, registers the zip as the task output
 * and finally deletes the zipped sources. Execute returns 0 on success and 2 at the first failing
 * step, and later steps are then skipped.
 */
package com.ralletor.bg.core.proof.prepareremoteprooftask.task;

import com.ralletor.bg.core.server.bgtypes.BG_THumanReadableOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.taskwrapper.TW_TTask;
import com.ralletor.bg.core.server.ticket.AT_TTicket;
import com.ralletor.bg.core.server.utl.PropertyCatcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class PrepareRemoteProofTask extends TW_TTask {

	public static final void main(String[] args) {

		Initialize(PrepareRemoteProofTask.class.getName(), args);

	}

	/**
	 * Initilaizes this class, sets maxworkerthreads and calls the Init of it's superclass.
	 * 
	 * @param aClassName
	 *            the classname.
	 * @param aProperties
	 *            the program option properties.
	 */
	protected final static void Initialize(final String aClassName, final String[] aProperties) {
		// The caught properties, not the raw arguments, are handed to Init; the server name comes
		// from the bgm.servername system property.
		final String[] catchedProperties = PropertyCatcher.CatchProperties(aProperties);
		final String servername = System.getProperty("bgm.servername");
		// Integer.getInteger reads the task.maxthreads system property and falls back to 1 worker
		// thread when it is unset or not a number.
		final int maxthreads = Integer.getInteger("task.maxthreads", 1);
		// set the max number of threads before calling Init.
		TW_TTask.SetMaxWorkerThreads(maxthreads);
		TW_TTask.Init(catchedProperties, aClassName, servername);
	}

	/**
	 * Writes one log entry made of the task ID, a colon, an optional timestamp and the message,
	 * followed by a readable dump of the ticket when one is given. Only levels 0 and below are
	 * written; any positive level is dropped as debug output.
	 */
	protected void Log2(final int loglevel, final boolean showTime, final String message, final AT_TTicket atticket)
			throws Exception {
		SimpleDateFormat dateFormat = null;
		if (loglevel > 0) { // debug messages, to filter out for normal use.
			return;
		}
		if (dateFormat == null) {
			// The pattern yields day and month, a dash, hours:minutes:seconds and two colons,
			// which run straight into the message text.
			dateFormat = new SimpleDateFormat("ddMM'-'HH:mm:ss'::'");
		}
		StringBuffer logBuffer = null;
		if (logBuffer == null) {
			logBuffer = new StringBuffer(400);
		}
		logBuffer.setLength(0);
		logBuffer.append(TaskID()).append(":");
		if (showTime) {
			logBuffer.append(dateFormat.format(new Date()));
		}
		logBuffer.append(message);
		logBuffer.append("\n");
		Log(logBuffer.toString());
		if (atticket != null) {
			Log(BG_THumanReadableOutputStream.AsString(atticket) + "\n");
		}
	}

	/**
	 * Overload without a ticket; it applies the same level filter before delegating.
	 */
	protected void Log2(final int loglevel, final boolean showTime, final String message) throws Exception {
		if (loglevel > 0) { // debug messages, to filter out for normal use.
			return;
		}
		Log2(loglevel, showTime, message, null);
	}

	/**
	 * The order matters: getSources also writes the parameter file, which must exist before
	 * zipping, and the sources are deleted only after the zip has been written and registered as
	 * output.
	 */
	@Override
	public int Execute(final AT_TTicket atticket) throws Exception {
		Log2(0, true, "Start execute");
		String[] sources;
		String target;

		// Get sources
		sources = getSources(atticket);
		if (sources == null) {
			AddMessage("ERROR", "Execution failed, there are no sources in the ticket");
			return 2;
		}
		// Get target
		target = getZipFileName(atticket);
		if (target == null) {
			AddMessage("ERROR", "Execution failed, target could not be determined");
			return 2;
		}

		// Zip source files
		if (createZipFile(sources, target) != 1) {
			return 2;
		}

		// Set Output TURL
		try {
			// The local zip path is turned into a BG_TURL so it can be registered as this task's
			// output; the pattern tags every file ending in .zip with the ZIP type.
			final BG_TURL outputTURL = BG_TURL.LocalToBG_TURL(target);
			final TW_TTaskOutput taskOutput = new TW_TTaskOutput();
			taskOutput.AddOutputFile(outputTURL);
			AddTaskOutputContext(taskOutput);
			AddOutputFileTypePattern(".*\\.zip", "ZIP");
		} catch (final Exception e) {
			AddMessage("ERROR", "Caught exception while setting output information!");
			return 2;
		}

		// Delete zipped files
		if (deleteZippedFiles(sources) != 1) {
			return 2;
		}

		Log2(0, true, "end succesful");
		return 0;
	}

	/**
	 * Joins the OutputPath directory and the FileName parameter, appending .zip when it is
	 * missing, e.g. OutputPath /out and FileName job1 give /out/job1.zip. Returns null when the
	 * directory does not exist.
	 */
	private String getZipFileName(final AT_TTicket atticket) {
		String zipFileName = "";
		String outputPath = "";
		String fileName;
		try {
			Log2(0, true, " getting Zip File Name ");
			final Hashtable paramtable = atticket.Parameters();
			outputPath = paramtable.get("OutputPath").toString();
			fileName = paramtable.get("FileName").toString();
			if (!fileName.endsWith(".zip")) {
				fileName += ".zip";
			}
			final File checkOutputPath = new File(outputPath);
			if (!checkOutputPath.exists()) {
				Log2(0, true, "The given path (" + outputPath + ") does not exist");
				return null;
			}
			zipFileName = new File(checkOutputPath, fileName).getPath();
			Log2(0, true, "Target = " + zipFileName);
		} catch (final Exception e) {
		}
		return zipFileName;
	}

	/**
	 * Builds the parameter file path next to the job file: the parent directory of the first
	 * input's local name, plus the input's file part with .param appended, e.g. a file part job1
	 * gives <job directory>/job1.param.
	 */
	private String getParamName(final AT_TTicket atticket) {
		String paramName = "";
		try {
			Log2(0, true, " getting Target File Name ");

			// Get path name from ticket
			final BG_TURL Job_PS_TURL = atticket.Inputs().elementAt(0);
			final String jobName = Job_PS_TURL.LocalName();

			// create Paramfile-name
			final String[] inputs = { jobName };
			// beside the job file, named as this machine names it
			paramName = new File(new File(jobName).getParentFile(), Job_PS_TURL.FilePart() + ".param").getPath();
			Log2(0, true, "Target = " + paramName);
		} catch (final Exception e) {
		}

		return paramName;
	}

	/**
	 * Collects the paths to be zipped in a fixed order: job file, strip TIFF, strip reference and
	 * parameter file. Returns null if any of the first three is empty or the parameter file cannot
	 * be written.
	 */
	private String[] getSources(final AT_TTicket atticket) {

		String paramname;
		final String jobFileName;
		final String stripTiffName;
		final String stripRefName;

		// Get jobFileName
		jobFileName = getJobFileName(atticket);
		if (jobFileName.equals("")) {
			return null;
		}

		final Hashtable hashtable = atticket.Parameters();

		// Get StrptiffName
		stripTiffName = getStripTiffFileName(hashtable);
		if (stripTiffName.equals("")) {
			return null;
		}

		// Get Strprefname
		stripRefName = getStripRefFileName(hashtable);
		if (stripRefName.equals("")) {
			return null;
		}

		// Get param filename
		paramname = getParamName(atticket);

		if (!createParametersFile(paramname, hashtable)) {
			return null;
		}
		final String[] sources = { jobFileName, stripTiffName, stripRefName, paramname };

		return sources;
	}

	/**
	 * Reads the local file name of the ticket's first input; any exception leaves the result
	 * empty, which getSources treats as a failure.
	 */
	private String getJobFileName(final AT_TTicket atticket) {
		String jobFileName = "";
		try {
			Log2(0, true, " getting Job File Name");
			final BG_TURL Job_PS_TURL = atticket.Inputs().elementAt(0);
			jobFileName = Job_PS_TURL.LocalName();
			Log2(0, true, "Job = " + jobFileName);
		} catch (final Exception e) {
		}
		return jobFileName;
	}

	/**
	 * A missing stripTiffName makes Hashtable.get return null, so toString throws into the empty
	 * catch and the empty string is returned.
	 */
	private String getStripTiffFileName(final Hashtable hashtable) {
		String stripTiffFileName = "";
		try {
			Log2(0, true, " getting Strip Tiff File Name");
			stripTiffFileName = hashtable.get("stripTiffName").toString();

			Log2(0, true, "Strip Tiff= " + stripTiffFileName);
		} catch (final Exception e) {
		}
		return stripTiffFileName;
	}

	/**
	 * Same lookup as for the TIFF name, applied to the stripRefName parameter.
	 */
	private String getStripRefFileName(final Hashtable hashtable) {
		String stripRefFileName = "";
		try {
			Log2(0, true, " getting Strip Reference File Name");
			stripRefFileName = hashtable.get("stripRefName").toString();
			Log2(0, true, "Strip Reference = " + stripRefFileName);
		} catch (final Exception e) {
		}
		return stripRefFileName;
	}

	/**
	 * Recreates the file and writes every ticket parameter as a key=value line ending in CRLF, in
	 * the Hashtable's enumeration order, which is not fixed. Each pair is also echoed to standard
	 * output. Returns false on any exception.
	 */
	private boolean createParametersFile(final String filename, final Hashtable jobticketsection) {
		File paramsFile;
		try {
			// Create the parameter file
			paramsFile = new File(filename);
			if (paramsFile.exists()) {
				paramsFile.delete();
			}
			paramsFile.createNewFile();
			FileWriter writer = new FileWriter(paramsFile);
			final Enumeration params = jobticketsection.keys();
			while (params.hasMoreElements()) {
				String str = params.nextElement().toString();
				System.out.println("   " + str + " = " + jobticketsection.get(str).toString());
				// handle some special cases
				if (str.equals("stripTiffName")) {
					final String fullPath = jobticketsection.get("stripTiffName").toString();
					// Keeps only the part after the last backslash, e.g. C:\strips\s1.tif becomes
					// s1.tif; with no backslash lastIndexOf gives -1, so the whole value is kept.
					final String justFileName = fullPath.substring(fullPath.lastIndexOf("\\") + 1, fullPath.length());
					writer.write("stripTiffName=" + justFileName + "\r\n");
				} else if (str.equals("stripRefName")) {
					final String fullPath = jobticketsection.get("stripRefName").toString();
					final String justFileName = fullPath.substring(fullPath.lastIndexOf("\\") + 1, fullPath.length());
					writer.write("stripRefName=" + justFileName + "\r\n");
				} else if (str.equals("Model")) {
					String value = jobticketsection.get("Model").toString();
					// When the value contains the upper-case spelling, its first five characters
					// are replaced by the mixed-case one; Manufacturer below gets the same rule.
					if (value.contains("EPSON")) {
						value = "Epson" + value.substring(5, value.length());
					}
					writer.write("Model=" + value + "\r\n");
				} else if (str.equals("Manufacturer")) {
					String value = jobticketsection.get("Manufacturer").toString();
					if (value.contains("EPSON")) {
						value = "Epson" + value.substring(5, value.length());
					}
					writer.write("Manufacturer=" + value + "\r\n");
				} else {
					// Write the rest
					writer.write(str + "=" + jobticketsection.get(str).toString() + "\r\n");
				}
			}
			// Close Param file
			System.out.println("closing parameter file");
			writer.close();
		} catch (final Exception e) {
			return false;
		}

		return true;
	}

	/**
	 * Writes each named file as one entry of a new zip, copying through a 1024-byte buffer;
	 * entries are named by the path string exactly as passed in. Returns 1 on success and 0 if any
	 * file cannot be read or written.
	 */
	private int createZipFile(final String[] aFileNames, final String targetFileName) {
		final byte[] buf = new byte[1024];
		try {
			final ZipOutputStream out = new ZipOutputStream(new FileOutputStream(targetFileName));

			// add every file to target
			for (int i = 0; i < aFileNames.length; i++) {
				try {
					Log2(0, true, "adding " + aFileNames[i] + " to zip");
				} catch (final Exception logException) {
				}
				final FileInputStream in = new FileInputStream(aFileNames[i]);

				// Add ZIP entry to output stream.
				out.putNextEntry(new ZipEntry(aFileNames[i]));

				// Transfer bytes from the file to the ZIP file
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}

				// Complete the entry
				out.closeEntry();
				in.close();
			}
			// Complete the ZIP file
			out.close();

		} catch (final IOException ex) {
			System.out.println("Failed to write Zip file (" + targetFileName + ")");
			return 0;
		} catch (final Exception ex) {
			System.out.println("Failed to create Zip file (" + targetFileName + ")");
			return 0;
		}
		return 1;
	}

	/**
	 * Deletes the files in order and returns 0 at the first one that File.delete cannot remove,
	 * leaving the rest in place; returns 1 when all are gone.
	 */
	private int deleteZippedFiles(final String[] aFileNames) {
		// delete every file.
		for (int i = 0; i < aFileNames.length; i++) {
			try {
				Log2(0, true, "File to be deleted is" + aFileNames[i]);
			} catch (final Exception e) {
			}
			final File f = new File(aFileNames[i]);
			if (!f.delete()) {
				return 0;
			}
		}

		return 1;
	}
}
