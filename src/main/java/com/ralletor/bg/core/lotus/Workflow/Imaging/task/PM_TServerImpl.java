/*
 * Turns generic request tables into calls on a PM_TManager. Process reads the command name from
 * key "M" and matches it case-insensitively against a fixed set of names. It takes positional
 * arguments from keys "P1" to "P4" and forwards them to the manager, returning the manager's
 * result, or null for commands that only change state. Every failure inside Process, including a
 * bad cast, a bad number or an unmatched name, leaves through one catch that hands it to
 * BG_EException.ThrowExc. Start and Stop only wake threads waiting on this object's monitor, and
 * Stop also logs the shutdown.
 */
package com.ralletor.bg.core.lotus.Workflow.Imaging.task;

import com.ralletor.bg.core.server.bgmware.BGM_IHandler;
import com.ralletor.bg.core.server.bgmware.BGM_TServer;
import com.ralletor.bg.core.server.bgtypes.BG_EException;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.math.BigInteger;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

class PM_TServerImpl implements BGM_IHandler {
    private static final Logger sLogger = Logger.getLogger(PM_TServerImpl.class);
    /**
     * Set once by the constructor and read by every branch of Process except Help, so all requests
     * served by this instance share one manager; a null manager makes those branches throw a
     * NullPointerException that then goes through the same catch as any other error.
     */
    private PM_TManager iPMManager = null;

    public PM_TServerImpl(PM_TManager lPMManager)
    {
        iPMManager = lPMManager;
    }

    /**
     * Each branch casts its arguments straight from the table, so a value of the wrong type raises
     * ClassCastException, and a missing key yields null, which is passed on to the manager as it
     * is; the first name that matches returns at once.
     */
    public Object Process(BGM_TServer Handler,Hashtable IEntry) throws java.lang.Exception {
        try {
            // A missing "M" entry gives null, and equalsIgnoreCase(null) is false for every name,
            // so such a request ends in the unknown method exception with the text "unknown
            // method:null".
            String lMethod = (String) IEntry.get("M");
            if ("GetStatus".equalsIgnoreCase(lMethod)) {
                String lName = (String) IEntry.get("P1");
                // P2 must arrive as an Integer object; a Long or a String here fails the cast
                // instead of being converted.
                Integer lVersion = (Integer)IEntry.get("P2");
                return iPMManager.getStatus(lName, lVersion);
            }
            if ("IsCompatibleVersion".equalsIgnoreCase(lMethod)) {
                String lName = (String) IEntry.get("P1");
                Integer lVersion = (Integer)IEntry.get("P2");
                return iPMManager.isCompatibleVersion(lName, lVersion);
            }
            if ("GetConfiguration".equalsIgnoreCase(lMethod)) {
                String lName = (String) IEntry.get("P1");
                Integer lVersion = (Integer)IEntry.get("P2");
                return iPMManager.getConfiguration(lName, lVersion);
            }
            if ("AddDev".equalsIgnoreCase(lMethod)) {
                String lName = (String) IEntry.get("P1");
                String lDescription = (String)IEntry.get("P2");
                String lDeveloper = (String)IEntry.get("P3");
                iPMManager.addDevice(lName, lDescription, lDeveloper);
                // Commands that only change manager state return null, so the caller gets no value
                // back.
                return null;
            }
            if ("DelDev".equalsIgnoreCase(lMethod)) {
                String lName = (String) IEntry.get("P1");
                iPMManager.removeDevice(lName);
                return null;
            }
            if ("RenDev".equalsIgnoreCase(lMethod)) {
                String lOldName = (String) IEntry.get("P1");
                String lNewName = (String)IEntry.get("P2");
                String lOwner = (String)IEntry.get("P3");
                iPMManager.renameDevice(lOldName, lNewName, lOwner);
                return null;
            }
            if ("GetQueueName".equalsIgnoreCase(lMethod)) {
                String lName = (String) IEntry.get("P1");
                return iPMManager.getQueueName(lName);
            }
            if ("GetDev".equalsIgnoreCase(lMethod)) {
                // GetDev reads no arguments, so any P entries in the table are ignored.
                return iPMManager.getDevices();
            }
            if ("SetPm".equalsIgnoreCase(lMethod)) {
                String lName = (String) IEntry.get("P1");
                String lPixelMachine = (String)IEntry.get("P2");
                // P3 must be an Integer and P4 a Boolean object; the four arguments keep this
                // order when passed to setPixelMachine.
                Integer lChangeAffinity = (Integer) IEntry.get("P3");
                Boolean lShouldRestart = (Boolean) IEntry.get("P4");
                iPMManager.setPixelMachine(lName, lPixelMachine, lChangeAffinity, lShouldRestart);
                return null;
            }
            if ("GetPm".equalsIgnoreCase(lMethod)) {
                String lName = (String) IEntry.get("P1");
                String lLine = (String)IEntry.get("P2");
                return iPMManager.getPixelMachine(lName, lLine);
            }
            if ("GetAvail".equalsIgnoreCase(lMethod)) {
                String lName = (String) IEntry.get("P1");
                return iPMManager.getAvailability(lName);
            }
            if ("GetHost".equalsIgnoreCase(lMethod)) {
                String lName = (String) IEntry.get("P1");
                return iPMManager.getHost(lName);
            }
            if ("GetPort".equalsIgnoreCase(lMethod)) {
                String lName = (String) IEntry.get("P1");
                return iPMManager.getPort(lName);
            }
            if ("Configure".equalsIgnoreCase(lMethod)) {
                String lName = (String) IEntry.get("P1");
                Integer lRestartOnConfig = (Integer)IEntry.get("P2");
                // The mask travels as a decimal string and is parsed in radix 10, so "255" becomes
                // 255; text with letters throws NumberFormatException and a missing P3 throws
                // NullPointerException, and both then reach the catch below.
                BigInteger lMask = new BigInteger((String) IEntry.get("P3"));
                Integer lMasterPM = (Integer)IEntry.get("P4");
                iPMManager.Configure(lName, lRestartOnConfig, lMask, lMasterPM);
                return null;
            }
            if ("SetMaxActiveWorkers".equalsIgnoreCase(lMethod)) {
                String lName = (String) IEntry.get("P1");
                Integer lNumWorkers = (Integer)IEntry.get("P2");
                iPMManager.SetMaxActiveWorkers(lName, lNumWorkers);
                return null;
            }
            if ("GetMemory".equalsIgnoreCase(lMethod)) {
                String lName = (String) IEntry.get("P1");
                return iPMManager.getMemory(lName);
            }
            if ("SetMemory".equalsIgnoreCase(lMethod)) {
                String lName = (String) IEntry.get("P1");
                Integer lMemSize = (Integer)IEntry.get("P2");
                iPMManager.setMemory(lName, lMemSize);
                return null;
            }
            if ("GetRosette".equalsIgnoreCase(lMethod)) {
                String lName = (String) IEntry.get("P1");
                return iPMManager.useDotCenteredRosette(lName);
            }
            if ("SetRosette".equalsIgnoreCase(lMethod)) {
                String lName = (String) IEntry.get("P1");
                Boolean lVRC = (Boolean) IEntry.get("P2");
                iPMManager.setRosette(lName, lVRC);
                return null;
            }
            if ("GetRulingMismatchBehavior".equalsIgnoreCase(lMethod)) {
                String lName = (String) IEntry.get("P1");
                return iPMManager.getRulingMismatchBehavior(lName);
            }
            if ("SetRulingMismatchBehavior".equalsIgnoreCase(lMethod)) {
                String lName = (String) IEntry.get("P1");
                // The table is passed through as received; its keys and values are not checked
                // here.
                Hashtable lBehavior = (Hashtable)IEntry.get("P2");
                iPMManager.setRulingMismatchBehavior(lName, lBehavior);
                return null;
            }
            if ("Start".equalsIgnoreCase(lMethod)) {
                String lName = (String) IEntry.get("P1");
                iPMManager.start(lName);
                return null;
            }
            if ("Stop".equalsIgnoreCase(lMethod)) {
                String lName = (String) IEntry.get("P1");
                iPMManager.stop(lName);
                return null;
            }
            if ("Submit".equalsIgnoreCase(lMethod)) {
                // Unlike most commands, the name comes third here: P1 is the file and P2 the
                // device.
                String lFileName = (String) IEntry.get("P1");
                String lDevice = (String)IEntry.get("P2");
                String lName = (String)IEntry.get("P3");
                return iPMManager.submit(lFileName, lDevice, lName);
            }
            if ("GetQueueEntries".equalsIgnoreCase(lMethod)) {
                // The queue commands from here on take the device in P1 and, where one queue entry
                // is meant, its id in P2.
                String lDevice = (String) IEntry.get("P1");
                return iPMManager.getQueueEntries(lDevice);
            }
            if ("GetQueueEntryStatus".equalsIgnoreCase(lMethod)) {
                String lDevice = (String) IEntry.get("P1");
                String lQid = (String)IEntry.get("P2");
                return iPMManager.getQueueEntryStatus(lDevice, lQid);
            }
            if ("GetQueueEntryPriority".equalsIgnoreCase(lMethod)) {
                String lDevice = (String) IEntry.get("P1");
                String lQid = (String)IEntry.get("P2");
                return iPMManager.getQueueEntryPriority(lDevice, lQid);
            }
            if ("GetQueueEntryJobId".equalsIgnoreCase(lMethod)) {
                String lDevice = (String) IEntry.get("P1");
                String lQid = (String)IEntry.get("P2");
                return iPMManager.getQueueEntryJobId(lDevice, lQid);
            }
            if ("GetQueueEntrySubmitTime".equalsIgnoreCase(lMethod)) {
                String lDevice = (String) IEntry.get("P1");
                String lQid = (String)IEntry.get("P2");
                return iPMManager.getQueueEntrySubmitTime(lDevice, lQid);
            }
            if ("HoldQueueEntry".equalsIgnoreCase(lMethod)) {
                String lDevice = (String) IEntry.get("P1");
                String lQid = (String)IEntry.get("P2");
                return iPMManager.holdQueueEntry(lDevice, lQid);
            }
            if ("RemoveQueueEntry".equalsIgnoreCase(lMethod)) {
                String lDevice = (String) IEntry.get("P1");
                String lQid = (String)IEntry.get("P2");
                return iPMManager.removeQueueEntry(lDevice, lQid);
            }
            if ("AbortQueueEntry".equalsIgnoreCase(lMethod)) {
                String lDevice = (String) IEntry.get("P1");
                String lQid = (String)IEntry.get("P2");
                return iPMManager.abortQueueEntry(lDevice, lQid);
            }
            if ("SuspendQueueEntry".equalsIgnoreCase(lMethod)) {
                String lDevice = (String) IEntry.get("P1");
                String lQid = (String)IEntry.get("P2");
                return iPMManager.suspendQueueEntry(lDevice, lQid);
            }
            if ("ReleaseQueueEntry".equalsIgnoreCase(lMethod)) {
                String lDevice = (String) IEntry.get("P1");
                String lQid = (String)IEntry.get("P2");
                return iPMManager.releaseQueueEntry(lDevice, lQid);
            }
            if ("SetQueueEntryPosition".equalsIgnoreCase(lMethod)) {
                String lDevice = (String) IEntry.get("P1");
                String lQid = (String)IEntry.get("P2");
                // The new position arrives as an Integer in P3, after the device and entry id.
                Integer lPosition = (Integer)IEntry.get("P3");
                return iPMManager.setQueueEntryPosition(lDevice, lQid, lPosition);
            }
            if ("SetQueueEntryPriority".equalsIgnoreCase(lMethod)) {
                String lDevice = (String) IEntry.get("P1");
                String lQid = (String)IEntry.get("P2");
                Integer lPriority = (Integer)IEntry.get("P3");
                return iPMManager.setQueueEntryPriority(lDevice, lQid, lPriority);
            }
            if ("HoldQueue".equalsIgnoreCase(lMethod)) {
                String lDevice = (String) IEntry.get("P1");
                return iPMManager.holdQueue(lDevice);
            }
            if ("FlushQueue".equalsIgnoreCase(lMethod)) {
                String lDevice = (String) IEntry.get("P1");
                return iPMManager.flushQueue(lDevice);
            }
            if ("ReleaseQueue".equalsIgnoreCase(lMethod)) {
                String lDevice = (String) IEntry.get("P1");
                return iPMManager.releaseQueue(lDevice);
            }
            if ("Help".equalsIgnoreCase(lMethod)) {
                // Help is the only branch that does not touch the manager; it returns the fixed
                // text built by PrintUsage.
                return PrintUsage();
            }
            if ("GetProofServers".equalsIgnoreCase(lMethod)) {
                return iPMManager.getProofServers();
            }
            if ("GetProofServerShareInfo".equalsIgnoreCase(lMethod)) {
                String lHost = (String) IEntry.get("P1");
                return iPMManager.getProofServerShareInfo(lHost);
            }
            if ("AddProofServer".equalsIgnoreCase(lMethod)) {
                String lHost = (String) IEntry.get("P1");
                return iPMManager.addProofServer(lHost);
            }
            if ("RemoveProofServer".equalsIgnoreCase(lMethod)) {
                String lHost = (String)IEntry.get("P1");
                iPMManager.removeProofServer(lHost);
                return null;
            }
            if ("UpdatePMServer".equalsIgnoreCase(lMethod)) {
                iPMManager.updatePMServer();
                return null;
            }
            if ("SetDebugLevel".equalsIgnoreCase(lMethod)) {
                Integer logLevel = (Integer)IEntry.get("P1");
                iPMManager.setDebugLevel(logLevel);
                return null;
            }
            if ("Query".equalsIgnoreCase(lMethod))
            {
                // P1 must be a BG_TURL and P2 a Vector; both go to the manager unchanged.
                BG_TURL XPath = (BG_TURL)IEntry.get("P1");
                Vector iArguments = (Vector)IEntry.get("P2");
                return iPMManager.query(XPath, iArguments);
            }
            // Reached only when no name matched, including an absent or misspelled "M"; the
            // message carries the name exactly as received.
            throw new Exception("unknown method:" + lMethod);
        }
        catch (Exception e)
        {
            // Every exception, including the one thrown just above, goes to
            // BG_EException.ThrowExc, and whatever that returns is thrown, so callers see only
            // what the helper produces.
            throw BG_EException.ThrowExc(e);
        }
    }

    /**
     * Synchronized because notifyAll may only be called by the thread holding this object's
     * monitor; without it the call throws IllegalMonitorStateException.
     */
    synchronized void Start()
    {
        notifyAll();
    }

    synchronized void Stop()
    {
        notifyAll();
        if (sLogger != null) {
            sLogger.info("Received ShutDown...");
        }
    }
    /**
     * Uses the platform line.separator property so the text breaks correctly on the host; the
     * result is a separator, the word "Examples:" and another separator, and the capacity of 500
     * only presizes the buffer.
     */
    private String PrintUsage() {
        StringBuffer lLongBuffer = new StringBuffer(500);

        String fileSeparater = System.getProperty("line.separator");
        lLongBuffer.append(fileSeparater);
        lLongBuffer.append("Examples:");
        lLongBuffer.append(fileSeparater);

        return lLongBuffer.toString();
    }
}
