/*
 * Runs a launcher script as a command-line preflight step and turns its exit code into task
 * messages and statuses. constructCommandLine stores the first input, a report file and an
 * optional output file in fields, then builds the launcher call; postProcess, which must run
 * afterwards on the same instance, maps the exit code to a message, a preflight status and a 0/1/2
 * result, registers the input file and copies the report into the task log. Unlike
 * PdfInspector2Executor, exit codes 1 and 2 are read as passes with infos or warnings, the report
 * is named as a PDF, and an output path is passed when the task has an output name.
 */
package com.ralletor.bg.print.preflight.server.callas;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.print.preflight.server.commandLine.CommandLineExecutor;
import com.ralletor.bg.print.preflight.server.commandLine.OutputProcessor;

import java.io.File;
import java.util.Hashtable;

public class PdfInspector3Executor extends CommandLineExecutor {

    public static final int ERR_CODE_OK = 0;
    public static final int ERR_CODE_UNKNOWN = 101;
    public static final int ERR_CODE_SEVERE = 254;
    public static final int ERR_CODE_COMMAND_LINE = 255;

    public static final int ERR_CODE_KEYCODE = 102;
    public static final int ERR_CODE_KEYCODE_EXPIRED = 103;
    public static final int ERR_CODE_SIZE = 104;
    public static final int ERR_CODE_MEMORY = 105;
    public static final int ERR_CODE_PARAMETER = 106;
    public static final int ERR_CODE_NO_ROOT = 107;
    public static final int ERR_CODE_PAGE = 108;
    public static final int ERR_CODE_STARTPAGE_HIGH = 109;
    public static final int ERR_CODE_PDF_CORRUPT = 110;
    public static final int ERR_CODE_PDF_ENCRYPTED = 111;
    public static final int ERR_CODE_PACKAGE_INVALID = 112;
    public static final int ERR_CODE_PARSING = 113;
    public static final int ERR_CODE_CANCELLED = 114;
    public static final int ERR_CODE_ANALYSIS = 115;
    public static final int ERR_CODE_CONVERSION = 116;
    public static final int ERR_CODE_PROFILE_UNKNOWN = 117;
    public static final int ERR_CODE_PDFX_PARAM = 118;
    public static final int ERR_CODE_FILEPATH_LONG = 119;
    public static final int ERR_CODE_LIB_NOT_FOUND = 120;
    public static final int ERR_CODE_LIB_BAD_VERSION = 121;
    public static final int ERR_CODE_LIB_NOTIFY = 122;
    public static final int ERR_CODE_CANNOT_SAVE = 123;
    public static final int ERR_CODE_PDFX_SET_NOT_FOUND = 124;
    public static final int ERR_CODE_ICC_INVALID = 125;
    public static final int ERR_CODE_ICC_CORRUPT = 126;
    public static final int ERR_CODE_UNABLE_TO_SAVE = 127;
    public static final int ERR_CODE_UNKNOWN_PROCESSING = 128;


    /**
     * Kept index-aligned with err_codes: the message at position i names the code at err_codes[i],
     * so both arrays change together.
     */
    private String[] err_code_messages = {
            "ERR_CODE__OK",
            "ERR_CODE__UNKNOWN",
            "ERR_CODE__SEVERE",
            "ERR_CODE__COMMAND_LINE",
            "ERR_CODE__KEYCODE",
            "ERR_CODE__KEYCODE_EXPIRED",
            "ERR_CODE__SIZE",
            "ERR_CODE__MEMORY",
            "ERR_CODE__PARAMETER",
            "ERR_CODE__NO_ROOT",
            "ERR_CODE__PAGE",
            "ERR_CODE__STARTPAGE_HIGH",
            "ERR_CODE__PDF_CORRUPT",
            "ERR_CODE__PDF_ENCRYPTED",
            "ERR_CODE__PACKAGE_INVALID",
            "ERR_CODE__PARSING",
            "ERR_CODE__CANCELLED",
            "ERR_CODE__ANALYSIS",
            "ERR_CODE__CONVERSION",
            "ERR_CODE__PROFILE_UNKNOWN",
            "ERR_CODE__PDFX_PARAM",
            "ERR_CODE__FILEPATH_LONG",
            "ERR_CODE__LIB_NOT_FOUND",
            "ERR_CODE__LIB_BAD_VERSION",
            "ERR_CODE__LIB_NOTIFY",
            "ERR_CODE__CANNOT_SAVE",
            "ERR_CODE__PDFX_SET_NOT_FOUND",
            "ERR_CODE__ICC_INVALID",
            "ERR_CODE__ICC_CORRUPT",
            "ERR_CODE__UNABLE_TO_SAVE",
            "ERR_CODE__UNKNOWN_PROCESSING"
    };

    private int[] err_codes = {
            ERR_CODE_OK,
            ERR_CODE_UNKNOWN,
            ERR_CODE_SEVERE,
            ERR_CODE_COMMAND_LINE,
            ERR_CODE_KEYCODE,
            ERR_CODE_KEYCODE_EXPIRED,
            ERR_CODE_SIZE,
            ERR_CODE_MEMORY,
            ERR_CODE_PARAMETER,
            ERR_CODE_NO_ROOT,
            ERR_CODE_PAGE,
            ERR_CODE_STARTPAGE_HIGH,
            ERR_CODE_PDF_CORRUPT,
            ERR_CODE_PDF_ENCRYPTED,
            ERR_CODE_PACKAGE_INVALID,
            ERR_CODE_PARSING,
            ERR_CODE_CANCELLED,
            ERR_CODE_ANALYSIS,
            ERR_CODE_CONVERSION,
            ERR_CODE_PROFILE_UNKNOWN,
            ERR_CODE_PDFX_PARAM,
            ERR_CODE_FILEPATH_LONG,
            ERR_CODE_LIB_NOT_FOUND,
            ERR_CODE_LIB_BAD_VERSION,
            ERR_CODE_LIB_NOTIFY,
            ERR_CODE_CANNOT_SAVE,
            ERR_CODE_PDFX_SET_NOT_FOUND,
            ERR_CODE_ICC_INVALID,
            ERR_CODE_ICC_CORRUPT,
            ERR_CODE_UNABLE_TO_SAVE,
            ERR_CODE_UNKNOWN_PROCESSING,
    };

    private BG_TURL inputFile;
    /**
     * Optional output path from getOutputFile; appended to the command line when set, but
     * postProcess registers inputFile, not this, as the output file.
     */
    private BG_TURL outputFile;
    private BG_TURL reportFile;

    public void setInitParams(Hashtable aHshTbl) throws Exception {
        super.setInitParams(aHshTbl);
    }

    /**
     * Builds: pdfinsp3launcher.bat "<exec location>" <lang> "<profile>" "<report>" "<input>"
     * ["<output>"]. Only inputFiles[0] is kept for postProcess, so an empty array throws here.
     */
    protected String constructCommandLine(BG_TURL[] inputFiles) throws Exception {
        inputFile = inputFiles[0];
        // The report name is derived before the command is built because the same value is passed
        // as an argument and later read back by postProcess.
        reportFile = getLogFile(getReportURL());     // Mandatory
        outputFile = getOutputFile(inputFiles);      // output file is NOT mandatory, can be null

        StringBuffer cmd = new StringBuffer(100);

        cmd.append("pdfinsp3launcher.bat \"");
        cmd.append(getExecLocation().LocalName());
        // The language goes in without quotes, unlike the other arguments; the two-letter codes
        // from getLangParameter contain no spaces.
        cmd.append("\" ");
        cmd.append(getLangParameter());
        cmd.append(" \"");
        cmd.append(getProfileURL().LocalName());
        cmd.append("\" \"");
        cmd.append(reportFile.LocalName());
        cmd.append("\"");

        // input file(s)
        cmd.append(getFilesOnCmdLine(inputFiles));

        // The output argument comes last, after all inputs, and is left out entirely when the task
        // has no output name.
        if (outputFile != null) {
            cmd.append(" \"");
            cmd.append(outputFile.LocalName());
            cmd.append("\"");
        }

        return cmd.toString();
    }

    protected String[] constructEnvVariables(BG_TURL[] aInputFiles) throws Exception {
        return null;
    }

    protected File getWorkingDir(BG_TURL[] aInputFiles) throws Exception {
        return null;
    }

    protected int postProcess(int aResultCode) throws Exception {
        int iResult;
        Status preflightStatus = Status.statusPreflightOK;

        // Codes are tested in this order: 0, above 100, 1, 2, then everything else (3 to 100 and
        // negatives) as rule violations; the result is 0 for a pass, 1 or 2 otherwise.
        if (aResultCode == ERR_CODE_OK) {
            getTask().AddMessage("INFO", "preflight.message.rulesOK"/*Preflight rulez ok*/);
            preflightStatus = Status.statusPreflightOK;
            iResult = 0;
        } else if (aResultCode > 100) {
            // Example: 255 sits at index 3, giving ERR_CODE__COMMAND_LINE; an unlisted code above
            // 100 gets the generic text below, and this branch always yields 2 with
            // statusTaskError.
            StringBuffer msg = new StringBuffer(100);
            for (int i = 0; i < err_codes.length; i++) {
                if (err_codes[i] == aResultCode) {
                    msg.append("Callas Error no. ").append(aResultCode).append(" : ").append(err_code_messages[i]).append("\n");
                    break;
                }
            }
            if (msg.length() == 0) {
                msg.append("Unknown Callas Error:").append(aResultCode);
            }
            getTask().AddMessage("ERROR", msg.toString());
            iResult = 2;
            preflightStatus = Status.statusTaskError;
        } else if (aResultCode == 1) {
            getTask().AddMessage("INFO", "preflight.message.rulesInfos"/*Preflight rulez ok with infos*/);
            preflightStatus = Status.statusPreflightOK;
            iResult = 0;
        } else if (aResultCode == 2) {
            getTask().AddMessage("INFO", "preflight.message.rulesWarnings"/*Preflight rulez ok with warnings*/);
            preflightStatus = Status.statusPreflightWarning;

            // isWarningAnError returns an int, not a boolean: 0 keeps warnings a pass, 2 makes
            // them an error, and any other value, e.g. 1 or 5, gives 1; the status stays
            // statusPreflightWarning in every case.
            switch (isWarningAnError()) {
                case 0:
                    iResult = 0;
                    break;
                case 2:
                    iResult = 2;
                    break;
                default:
                    iResult = 1;
            }
        } else {
            getTask().AddMessage("INFO", "preflight.message.rulesViolated"/*Preflight rulez NOT ok*/);
            preflightStatus = Status.statusPreflightError;

            // Violations give 2 only when failed checks are configured as errors, else 1.
            if (isFailedCheckAnError()) {
                // Preflight rulez violated and we want to indicate this as an error
                iResult = 2;
            } else {
                iResult = 1;
            }
        }

        // Runs after every branch, so the input file is registered with the chosen status even
        // after a tool error; the report is then appended to the log without checking that it was
        // written.
        if (inputFile != null) {
            addOutputFile(inputFile, preflightStatus);
        }

        if (reportFile != null) {
            addFileContentToLog(new BG_TURL[]{reportFile});
        }

        return iResult;
    }

    /**
     * Single-file processing, consistent with constructCommandLine keeping only inputFiles[0] for
     * postProcess.
     */
    public boolean supportsMultiFileProcessing() {
        return false;
    }

    /**
     * Launcher output is read through ProgressOutputProcessor3, bound to this task.
     */
    protected OutputProcessor createOutputProcessor() {
        return new ProgressOutputProcessor3(getTask());
    }

    private String getFilesOnCmdLine(BG_TURL[] aInputFileArr) throws Exception {
        StringBuffer result = new StringBuffer(100);

        for (int i = 0; i < aInputFileArr.length; i++) {
            result.append(" \"");
            result.append(aInputFileArr[i].LocalName());
            result.append("\"");
        }

        return result.toString();
    }

    /**
     * Maps the full report language key to a two-letter code by exact match, e.g.
     * "preflight.Languages.Swedish" gives "sv"; null, empty or unlisted keys give an empty string.
     */
    private String getLangParameter() {
        final String langPropertyPrefix = "preflight.Languages.";
        StringBuffer result = new StringBuffer(32);

        String langString = getReportLanguage();
        if (langString != null && langString.length() > 0) {
            // map for our i18n to callas one-way
            if (langString.compareTo(langPropertyPrefix + "Danish") == 0) {
                result.append("da");
            } else if (langString.compareTo(langPropertyPrefix + "Dutch") == 0) {
                result.append("nl");
            } else if (langString.compareTo(langPropertyPrefix + "English") == 0) {
                result.append("en");
            } else if (langString.compareTo(langPropertyPrefix + "French") == 0) {
                result.append("fr");
            } else if (langString.compareTo(langPropertyPrefix + "German") == 0) {
                result.append("de");
            } else if (langString.compareTo(langPropertyPrefix + "Portuguese") == 0) {
                result.append("pt");
            } else if (langString.compareTo(langPropertyPrefix + "Spanish") == 0) {
                result.append("es");
            } else if (langString.compareTo(langPropertyPrefix + "Swedish") == 0) {
                result.append("sv");
            } else if (langString.compareTo(langPropertyPrefix + "Italian") == 0) {
                result.append("it");
            } else if (langString.compareTo(langPropertyPrefix + "Japanese") == 0) {
                result.append("jp");
            }
        }
        return result.toString();
    }

    // Builds name of log file
    private BG_TURL getLogFile(BG_TURL aReportURL) throws Exception {
        BG_TURL logFileName = null;

        if (aReportURL != null && aReportURL.FileName().length() > 0) {
            String logName = aReportURL.toString();
            int extIndx = logName.lastIndexOf('.');
            // Any dot counts here, with no length limit and including index 0, so the last dot in
            // the whole URL string decides where the name is cut.
            if (extIndx >= 0) {
                // cut off file extension
                logName = logName.substring(0, extIndx);
            }
            // add log file extension
            logName = logName.concat(".pdf");
            logFileName = new BG_TURL(logName);
        } else {
            if (getTask().OutputName().length() > 0) {
                String logName = getTask().OutputName();
                int extIndx = logName.lastIndexOf('.');
                if (extIndx >= 0) {
                    // cut off file extension
                    logName = logName.substring(0, extIndx);
                }
                // The suffix keeps the report apart from the task's output file: output name job
                // gives job.pdf from getOutputFile and job_report.pdf here, and job.pdf gives
                // job.pdf and job_report.pdf.
                logName = logName.concat("_report.pdf");
                logFileName = getTask().OutputDir().Child(logName);
            } else {
                logFileName = getTask().TempFile("_report.pdf");
            }
        }

        return logFileName;
    }

    // Builds name of output file; null when the task has no output name
    private BG_TURL getOutputFile(BG_TURL[] aInputFileArr) throws Exception {
        // Uses only the task output name; the input array is not read. A name without a dot gains
        // .pdf, one with a dot is kept unchanged, and an empty name leaves null so no output
        // argument is written.
        BG_TURL outputFileName = null;

        if (getTask().OutputName().length() > 0) {
            String outName = getTask().OutputName();
            if (outName.indexOf('.') == -1) {
                outName = outName.concat(".pdf");
            }
            outputFileName = getTask().OutputDir().Child(outName);
        }

        return outputFileName;
    }

}
