/*
 * Runs a daemon loop that, on each pass, deletes stale files under the output folder and then runs
 * a semicolon-separated list of diagnostic test suites, saving each result as a JSON file under a
 * subfolder named after its suite. Set the period, rolling count, folder and suite names before
 * Start, since run and the store methods read them without checks. Each result is written to a
 * temporary file named by the pass's UUID, optionally copied to a rolling version file, then
 * atomically moved over the result file. One lazily built test-suite factory is shared by all
 * passes and closed at the end of each pass.
 */
package com.dorviza.server.load.srv;

import com.ralletor.bg.core.server.Localization.Loc;
import com.dorviza.server.aeweb.utl.U_TFolderBrowser;
import com.dorviza.server.diagnostics.DI_IResult;
import com.dorviza.server.diagnostics.DI_TLocalizedString;
import com.dorviza.server.diagnostics.DI_TTestSuiteCallable;
import com.dorviza.server.diagnostics.servertests.DI_TServerTestSuiteFactory;
import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;

class LD_TServerChecks implements Runnable {

    private static Logger sLogger = Logger.getLogger(LD_TServerChecks.class);

    private String iHost;
    private File iDataRoot;
    private URL iXMLConfig;
    private DI_TServerTestSuiteFactory iFactory;

    private String iTestSuiteNames;
    private File iFolder;
    private int iPeriod; // frequency (minutes)
    private int iRolling; // N of rolling older versions
    private Thread iThread;
    /**
     * Read by the loop thread; Stop only clears it, so the loop ends after the current pass and
     * its sleep.
     */
    private boolean iContinue;


    LD_TServerChecks(File pDataRoot, URL pXMLConfig, String pHost) {
        iDataRoot = pDataRoot;
        iXMLConfig = pXMLConfig;
        iHost = pHost;
    }

    void setPeriod(int pPeriod) {
        iPeriod = pPeriod;
    }

    void setRolling(int pRolling) {
        iRolling = pRolling;
    }

    void setFolder(File pFolder) {
        iFolder = pFolder;
    }

    void setTestSuiteNames(String pTestSuiteNames) {
        iTestSuiteNames = pTestSuiteNames;
    }

    /**
     * Creates a thread only when none is running; run clears iThread when the loop ends, so Start
     * can launch a new loop after that. The daemon flag keeps this thread from holding the JVM
     * open.
     */
    void Start() {
        if (iThread == null) {
            iThread = new Thread(this, "ServerChecks");
            iContinue = true;
            iThread.setDaemon(true);
            iThread.start();
        }
    }

    /**
     * Does not interrupt the thread, so stopping can wait up to one full period.
     */
    void Stop() {
        iContinue = false;
    }

    @Override
    public void run() {
        // make sure files older than this are deleted
        final long lObsoleteAge = 20 * 60 * 1000;  // 20 minutes

        sleep(30000);  // initial delay of 30 secs

        while (iContinue) {
            // The target time is taken before the work, so the period runs from start to start:
            // with a period of 5 and checks taking 2 minutes, the loop sleeps about 3 minutes; if
            // the checks take longer than the period, it does not sleep.
            long lNextRunTime = System.currentTimeMillis() + (iPeriod * 60000);
            // Any file under the folder, rolling copies included, not modified within 20 minutes
            // is deleted; with a 30 minute period, the previous pass's results are 30 minutes old
            // and are removed just before new ones are written.
            doCleanOutOldFiles(iFolder.toPath(), lObsoleteAge);
            doServerChecks();
            if (iContinue) {
                long lNow = System.currentTimeMillis();
                if ((lNextRunTime - lNow) > 0)  sleep(lNextRunTime - lNow);
            }
        } // while

        iThread = null;
    }

    /**
     * An interrupt just ends the wait early and the loop goes on.
     */
    private void sleep(long pMillis) {
        try {
            Thread.sleep(pMillis);
        } catch(Throwable t) {
            // next iteration
        }

    } // sleep

    /**
     * Built once from the XML config, data root and host, then reused on every pass.
     */
    private synchronized DI_TServerTestSuiteFactory getServerTestSuiteFactory() {
        if (iFactory == null) {
            iFactory = new DI_TServerTestSuiteFactory(iXMLConfig);
            iFactory.setDataRoot(iDataRoot);
            iFactory.setHost(iHost);
        }
        return iFactory;
    }

    private void doServerChecks() {
        sLogger.info("Running ServerChecks...");

        // One id per pass names the temporary file for every result; this works because each
        // temporary file is moved or deleted before the next result is stored.
        String lRunId = UUID.randomUUID().toString();
        ObjectMapper lMapper = new ObjectMapper();

        // The folder browser is only needed to pick rolling version names.
        U_TFolderBrowser lBrowser = iRolling > 0? new U_TFolderBrowser(lMapper) : null;

        DI_TServerTestSuiteFactory lFactory = getServerTestSuiteFactory();
        try {
            Map<String, Map<String, DI_IResult>> lErrorResults = null;
            // With "A;B", suite A runs and is stored before B. An exception from any suite or
            // store ends the whole pass, skipping later suites, and is only logged below.
            String [] lTestSuiteNames = iTestSuiteNames.split(";");
            for (int i=0; i < lTestSuiteNames.length; i++) {
                DI_TTestSuiteCallable aTask = new DI_TTestSuiteCallable(lTestSuiteNames[i], lFactory);
                sLogger.info("Running test suite: " + lTestSuiteNames[i]);
                Map<String, DI_IResult> aResult = aTask.call();

                for (String aKey : aResult.keySet()) {
                    // Whitespace is removed and ':', '/' and '\' become '_': "Disk C:/data"
                    // becomes "DiskC__data". Keys that sanitize to the same name overwrite each
                    // other's file.
                    String lBaseName = aKey.replaceAll("\\s", "").replace(":", "_").replace("/", "_").replace("\\", "_");
                    String lFileName = lBaseName + ".json";
                    DI_IResult lValue = aResult.get(aKey);
                    DI_IResult.Status lStatus = lValue.getStatus();
                    // ERROR results are grouped per suite, in insertion order.
                    if (DI_IResult.Status.ERROR.equals(lStatus) == true) {
                        if (lErrorResults == null) lErrorResults = new LinkedHashMap<String, Map<String, DI_IResult>>();
                        if (lErrorResults.get(lTestSuiteNames[i]) == null) lErrorResults.put(lTestSuiteNames[i], new LinkedHashMap<String, DI_IResult>());
                        lErrorResults.get(lTestSuiteNames[i]).put(aKey, lValue);
                    }
                    // The JSON Name field carries the suite-qualified name, such as
                    // "A/DiskC__data".
                    storeTestResult(lTestSuiteNames[i], lFileName, lTestSuiteNames[i] + "/" + lBaseName, lValue, lRunId, lMapper, lBrowser);
                } // for aResult keys

            } // for lTestSuiteNames;

        } catch(Throwable t) {
            sLogger.error("Running scheduled check failed.", t);
        } finally {
            try {
                // Runs even when a suite failed; a close failure is only logged.
                lFactory.close();
            } catch (Throwable t) {
                sLogger.error("Problem closing Test Factory", t);
            }
        }
        sLogger.info("Running ServerChecks done...");
    } // doServerChecks

    /**
     * The rolling copy is made from the temporary file before the move, because the move removes
     * it. ATOMIC_MOVE means the result file is replaced whole, never seen half written; where the
     * file system cannot move atomically, Files.move throws and the error ends the pass. Write
     * errors are logged inside the helper rather than thrown, so the copy and move still run. The
     * finally block removes the temporary file if the copy or move failed.
     */
    private void storeTestResult(String pSubDir, String pResultName, String pFullResultname , DI_IResult pResult, String lRunId, ObjectMapper pMapper, U_TFolderBrowser pBrowser) throws IOException {
        File lDir = new File(iFolder, pSubDir);
        if (lDir.exists() == false) lDir.mkdirs();
        File lFullFile = new File(lDir, pResultName);
        File lTmpFile, lRollingFile;
        Path lTmpPath;
        lRollingFile = null;

        lTmpFile = new File(lDir, lRunId);
        lTmpPath = lTmpFile.toPath();

        if (iRolling > 0 && pBrowser != null) {
            // create version file name
            String lRollingName = pBrowser.nextRollingFileName(lDir, pResultName, iRolling);
            lRollingFile = new File(lDir, lRollingName);
        }

        storeTestResult(lTmpPath, pFullResultname, pResult, pMapper);

        try {
            // copy to rolling file
            if (lRollingFile != null) {
                Files.copy(lTmpPath, lRollingFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }

            // move onto the final file
            Files.move(lTmpPath, lFullFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } finally {
            // we make sure all tmp files have disappeared
            lTmpFile.delete();
        }
    }


    /** Store the pResult as JSON into the file pTmpPath *
     * @param pTmpPath
     * @param pName
     * @param pResult
     * @param pMapper
     * @throws IOException
     */
    private void storeTestResult(Path pTmpPath, String pName, DI_IResult pResult, ObjectMapper pMapper) throws IOException {
        // The stream is closed by try-with-resources; an IOException is logged, not passed to the
        // caller.
        try (OutputStream lStream=Files.newOutputStream(pTmpPath);) {
            pMapper.getFactory().createJsonGenerator(lStream, JsonEncoding.UTF8).writeTree(result2Json(pName, pResult, pMapper));
        } catch (IOException e) {
            sLogger.error("Problem streaming result into " + pTmpPath, e);
        }
    } // storeTestResult

    /**
     * TimeStamp is the time of serialization, not of the test. Exception, DetailsLoc, Details and
     * Messages are left out when the result has no such value; DetailsLoc is the translated text
     * and Details the raw toString.
     */
    private ObjectNode result2Json(String pName, DI_IResult pResult, ObjectMapper pMapper) throws IOException {
        ObjectNode lResultNode = pMapper.createObjectNode();
        lResultNode.put("Name", pName);
        long timeStamp = System.currentTimeMillis();

        lResultNode.put("TimeStamp", timeStamp);
        lResultNode.put("Status", pResult.getStatus().toString());

        if (pResult.getException() != null) {
            lResultNode.put("Exception", pResult.getException().toString());
        }

        DI_TLocalizedString lDetails = pResult.getDetails();
        if (lDetails != null) {
            lResultNode.put("DetailsLoc", toStr(lDetails));
            lResultNode.put("Details", lDetails.toString());
        }

        String [] lMessages = pResult.getMessages();
        if (lMessages != null) {
            ArrayNode lJsonMessages = lResultNode.putArray("Messages");
            for (int i=0; i < lMessages.length; i++) lJsonMessages.add(lMessages[i]);
        }

        return lResultNode;
    } // result2Json


    /** convert localized string to a string in the server kind of default locale!*/
    private static String toStr(DI_TLocalizedString pStr) {
        // Arguments that are themselves localized strings are translated first, recursively, so
        // nested messages render in the same locale; other arguments pass through as they are.
        Object[] lArguments = pStr.getArguments();

        Object[] args2translate = null;

        if (lArguments != null) {
            args2translate = new Object[lArguments.length];
            for (int i = 0; i < lArguments.length; i++) {
                if (lArguments[i] != null && lArguments[i] instanceof DI_TLocalizedString) {
                    args2translate[i] = toStr((DI_TLocalizedString) lArguments[i]);
                } else {
                    args2translate[i] = lArguments[i];
                }
            }
        }
        // Without arguments the lookup name is translated with the one-argument form.
        return args2translate!=null?Loc.translate(pStr.getLookupName(), args2translate):Loc.translate(pStr.getLookupName());
    } // toStr

    /** returns the number of cleaned out */
    private static int doCleanOutOldFiles(Path pDir, long pOlderTime) {
        TOldFilesCleaner lVisitor = new TOldFilesCleaner(pOlderTime);
        try {
            // Errors are logged, so a failed cleanup never stops the pass; the count covers only
            // files deleted before the failure.
            Files.walkFileTree(pDir, lVisitor);
        } catch (Throwable t) {
            sLogger.error("Problem cleaning old files in " + pDir, t);
        }
        return lVisitor.getNumberOldFilesCleaned();
    } // doCleanOutOldFiles

    /** deletes files last modified before a reference time */
    private static class TOldFilesCleaner extends SimpleFileVisitor<Path> {
        private FileTime iRef;
        private int iCount;

        /** checks for files older than pTimeAgeRef * */
        TOldFilesCleaner (long pTimeAgeRef) {
            // The cutoff is fixed when the visitor is built: with an age of 1,200,000 ms, files
            // last modified more than 20 minutes before construction are deleted.
            iRef = FileTime.fromMillis(System.currentTimeMillis() - pTimeAgeRef);
        }

        int getNumberOldFilesCleaned() {
            return iCount;
        }

        @Override
        public FileVisitResult visitFile(Path pPath, BasicFileAttributes pBasicFileAttributes) throws IOException {
            // check old version
            if (iRef.compareTo(Files.getLastModifiedTime(pPath)) > 0) {
                // under date
                if (Files.deleteIfExists(pPath)) iCount++;
            }
            return FileVisitResult.CONTINUE;
        }
    } // TOldFilesCleaner



 }// LD_TServerChecks
