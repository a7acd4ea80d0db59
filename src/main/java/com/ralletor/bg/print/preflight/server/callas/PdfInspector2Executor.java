/*
 * Runs a batch launcher as a command-line preflight step for one input PDF. constructCommandLine
 * stores the first input and a derived report file in fields, then builds the launcher call from
 * exec location, language, profile, report and input paths. After the process exits, postProcess
 * maps the exit code to a task message, a preflight status and a 0/1/2 result, registers the input
 * file with that status and copies the report into the task log. postProcess reads the fields set
 * by constructCommandLine, so it must run after it on the same instance.
 */
package com.ralletor.bg.print.preflight.server.callas;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.print.preflight.server.AbstractExecutor;
import com.ralletor.bg.print.preflight.server.commandLine.CommandLineExecutor;
import com.ralletor.bg.print.preflight.server.commandLine.OutputProcessor;

import java.io.File;
import java.util.Hashtable;

public class PdfInspector2Executor extends CommandLineExecutor {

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
     * Message keys matched by position: the entry at index i names the code at err_codes[i], so
     * both arrays must change together in the same order; a shorter message array would throw
     * inside postProcess.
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

    /**
     * Searched linearly by postProcess, so the order only has to mirror err_code_messages (254 and
     * 255 sit at positions 2 and 3); the OK entry is never matched because the search runs only
     * for codes above 100.
     */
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

    /**
     * Set from inputFiles[0] by constructCommandLine and read by postProcess; null until a command
     * line has been built.
     */
    private BG_TURL inputFile;
    private BG_TURL reportFile;

    @Override
    public void setInitParams(Hashtable aHshTbl) throws Exception {
        super.setInitParams(aHshTbl);

    }

    protected String constructCommandLine(BG_TURL[] inputFiles) throws Exception {
        // Only the first file is kept for postProcess, though every file in the array still goes
        // on the command line; an empty array throws ArrayIndexOutOfBoundsException here.
        inputFile = inputFiles[0];
        reportFile = getLogFileName(getReportURL());
        StringBuffer cmd = new StringBuffer(100);

        // Each argument is wrapped in double quotes, the language too, so an unmapped language
        // still fills its slot as "". Example: exec C:\tools, English, profile p.kfp, report
        // r.report, input a.pdf give pdfinsp2launcher.bat "C:\tools" "ENG" "p.kfp" "r.report"
        // "a.pdf".
        cmd.append("pdfinsp2launcher.bat \"");
        cmd.append(getExecLocation().LocalName());
        cmd.append("\" \"");
        cmd.append(getLangParameter());
        cmd.append("\" \"");
        cmd.append(getProfileURL().LocalName());
        cmd.append("\" \"");
        cmd.append(reportFile.LocalName());
        cmd.append("\"");

        // input file(s)
        cmd.append(getFilesOnCmdLine(inputFiles));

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
        Status preflightStatus = AbstractExecutor.Status.statusPreflightOK;

        // Exit-code mapping: 0 is a pass with result 0; above 100 is a tool failure with result 2
        // and statusTaskError; anything else, negatives included, means rules were violated.
        if (aResultCode == ERR_CODE_OK) {
            getTask().AddMessage("INFO", "preflight.message.rulesOK"/*Preflight rulez ok*/);
            preflightStatus = Status.statusPreflightOK;
            iResult = 0;
        } else if (aResultCode > 100) {
            // Example: 110 sits at index 12, so the message carries 110 and ERR_CODE__PDF_CORRUPT;
            // an unlisted code above 100, such as 200, leaves msg empty and gets the generic text
            // below.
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
        } else {
            getTask().AddMessage("INFO", "preflight.message.rulesViolated"/*Preflight rulez NOT ok*/);
            preflightStatus = Status.statusPreflightError;

            // Violations give 2 only when failed checks are configured as errors; otherwise 1
            // keeps them apart from a pass (0) and a tool failure (2).
            if (isFailedCheckAnError()) {
                // Preflight rulez violated and we want to indicate this as an error
                iResult = 2;
            } else {
                iResult = 1;
            }
        }

        // Runs after every branch, so the input file is registered with the chosen status even
        // after a tool error.
        if (inputFile != null) {
            addOutputFile(inputFile, preflightStatus);
        }

        // The report is appended to the log whatever the exit code; no check is made here that the
        // launcher wrote it.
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

    protected OutputProcessor createOutputProcessor() {
        return new ProgressOutputProcessor(getTask());
    }

    /**
     * Each path becomes a leading space plus a quoted local name, so the result appends straight
     * after the report argument; an empty array gives an empty string.
     */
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
     * Maps the report language key to a three-letter code by exact match on the whole key, e.g.
     * "preflight.Languages.German" gives "GER"; null, empty or unlisted keys give an empty string.
     */
    private String getLangParameter() {
        final String langPropertyPrefix = "preflight.Languages.";
        StringBuffer result = new StringBuffer(32);

        String langString = getReportLanguage();
        if (langString != null && langString.length() > 0) {
            // map for our i18n to callas one-way
            if (langString.compareTo(langPropertyPrefix + "Danish") == 0) {
                result.append("DAN");
            } else if (langString.compareTo(langPropertyPrefix + "Dutch") == 0) {
                result.append("NLD");
            } else if (langString.compareTo(langPropertyPrefix + "English") == 0) {
                result.append("ENG");
            } else if (langString.compareTo(langPropertyPrefix + "French") == 0) {
                result.append("FRE");
            } else if (langString.compareTo(langPropertyPrefix + "German") == 0) {
                result.append("GER");
            } else if (langString.compareTo(langPropertyPrefix + "Portuguese") == 0) {
                result.append("PDB");
            } else if (langString.compareTo(langPropertyPrefix + "Spanish") == 0) {
                result.append("ESP");
            } else if (langString.compareTo(langPropertyPrefix + "Swedish") == 0) {
                result.append("SVE");
            } else if (langString.compareTo(langPropertyPrefix + "Italian") == 0) {
                result.append("ITA");
            } else if (langString.compareTo(langPropertyPrefix + "Japanese") == 0) {
                result.append("JAP");
            }
        }
        return result.toString();
    }

    // Builds name of log file
    private BG_TURL getLogFileName(BG_TURL aReportURL) throws Exception {
        // With a report URL, its string form loses a short trailing extension and gains .report,
        // e.g. .../out/job.pdf becomes .../out/job.report; without one, the task output name in
        // the output directory is used, else a task temp file with the .report suffix.
        BG_TURL logFileName;

        if (aReportURL != null && aReportURL.FileName().length() > 0) {
            String logName = aReportURL.toString();
            int extIndx = logName.lastIndexOf('.');
            // Only a dot within the last nine characters counts as an extension: in
            // .../v1.2/reportname the last dot is 13 characters from the end, so nothing is cut
            // before .report is added; a dot at index 0 is also ignored.
            if (extIndx > 0 && (logName.length() - extIndx) < 10) {
                // cut off file extension
                logName = logName.substring(0, extIndx);
            }
            // add log file extension
            logName = logName.concat(".report");
            logFileName = new BG_TURL(logName);
        } else {
            if (getTask().OutputName().length() > 0) {
                String logName = getTask().OutputName();
                // Only a name with no dot gets .report; a name such as job.pdf is used unchanged
                // as the report file in the output directory.
                if (logName.indexOf('.') == -1) {
                    logName = logName.concat(".report");
                }
                logFileName = getTask().OutputDir().Child(logName);
            } else {
                logFileName = getTask().TempFile(".report");
            }
        }

        return logFileName;
    }
}
