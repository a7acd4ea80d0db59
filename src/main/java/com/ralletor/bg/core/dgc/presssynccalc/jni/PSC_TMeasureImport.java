/*
 * Tracks one measurement import. addMeasurementFiles snapshots the file list and resets the state,
 * and a status code and per-file info strings are then set. The query methods read these back,
 * matching each info string to its file by array index and using the "[WARNING]" and "[ERROR]"
 * tags in those strings to build the reports.
 */
package com.ralletor.bg.core.dgc.presssynccalc.jni;

import javax.swing.DefaultListModel;

public class PSC_TMeasureImport
{
    // status: 0 unknown, 1 not done, 2 success, 3 success with warnings, 4 not all files imported
    private int mImportStatus;
    private String mImportReport;
    private PSC_MeasuredDataElement[] mDataFiles = null;
    private String[] mDataFilesImportInfo = null;

    public PSC_TMeasureImport()
    {
        mImportStatus = 0;
        mImportReport = "";
    }

    /**
     * Resets the status to 1 and clears the report. It also allocates a fresh info array of the
     * same length with null entries, so earlier per-file results are dropped.
     */
    public void addMeasurementFiles(DefaultListModel<PSC_MeasuredDataElement> aDataFiles)
    {
        mDataFiles = new PSC_MeasuredDataElement[aDataFiles.getSize()];
        aDataFiles.copyInto(mDataFiles);
        mImportStatus = 1;
        mDataFilesImportInfo = new String[mDataFiles.length];
        mImportReport = "";
    }

    public void setImportStatus(int aStatus)
    {
        mImportStatus = aStatus;
    }

    public boolean isImportedOK()
    {
        return mImportStatus == 2;
    }

    public boolean isImportedWithWarnings()
    {
        return mImportStatus == 3;
    }

    public boolean isImportedNotAllFiles()
    {
        return mImportStatus == 4;
    }

    public void setImportReport(String aReport)
    {
        mImportReport = aReport;
    }

    public String getImportReport()
    {
        return mImportReport;
    }

    /**
     * Appends the file name, ": " and the text after the 9-character tag. For a.txt, "[WARNING]
     * low ink" yields "a.txt:  low ink". Entries are joined with no separator, and an unset array
     * gives "".
     */
    public String getWarnings()
    {
        String warnings = "";
        if (mDataFilesImportInfo != null)
        {
            for (int i = 0; i < mDataFilesImportInfo.length; i++)
            {
                String msg = mDataFilesImportInfo[i];
                if (msg != null)
                {
                    int warningPos = msg.indexOf("[WARNING]");
                    if (warningPos >= 0)
                    {
                        warnings += mDataFiles[i].getFileName() + ": " + msg.substring(warningPos + 9);
                    }
                }
            }
        }
        return warnings;
    }

    public boolean isInvalidFile(int aIndex)
    {
        // Only status 4 can mark a file invalid. In that case the entry at aIndex must be in range
        // and non-null, and it counts only if it starts with "[ERROR]".
        if (mImportStatus != 4)
        {
            return false;
        }
        else
        {
            String msg = mDataFilesImportInfo[aIndex];
            return msg.startsWith("[ERROR]");
        }
    }

    public String getInvalidFilesInfo()
    {
        String errors = "";
        if (mDataFilesImportInfo != null)
        {
            for (int i = 0; i < mDataFilesImportInfo.length; i++)
            {
                String msg = mDataFilesImportInfo[i];
                if (msg != null)
                {
                    int errorPos = msg.indexOf("[ERROR]");
                    if (errorPos >= 0)
                    {
                        // 7 is the length of "[ERROR]"; unlike isInvalidFile, this matches the tag
                        // anywhere in the string.
                        errors += mDataFiles[i].getFileName() + ": " + msg.substring(errorPos + 7);
                    }
                }
            }
        }

        return errors;
    }

    public PSC_MeasuredDataElement[] getDataElements()
    {
        return mDataFiles;
    }

    /**
     * Returns the internal array itself, so writes by the caller change what the warning and error
     * methods report.
     */
    public String[] getImportedResultInfo()
    {
        return mDataFilesImportInfo;
    }
}
