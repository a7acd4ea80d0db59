/*
 * Runs an install-time element whose children are echo messages and commands, and for the import
 * command copies each plain file from a folder under the current data folder into "dat/ArtPro
 * Action Lists" under the bg_data_custom root. Process walks the children and hands each cmd to
 * ProcessCmd, which dispatches on its nam attribute to DoImport. The same path runs in preparation
 * mode, where nothing is copied and each file that would overwrite an existing one is reported to
 * the conflict collector instead.
 */
package com.dorviza.server.install;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;

import java.io.File;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Client to configure AAL specifics
 */
class AE_TAALClt {
    /**
     * Receives echo text and the per-file import results.
     */
    private static final Logger sLogger = Logger.getLogger(AE_TAALClt.class);

    /**
     * Expands placeholders such as %CURR_DATAFOLDER% into the source path.
     */
    private AE_TEnvHandler iEnvHandler;
    /**
     * Supplies the bg_data_custom root directory that the import target is built under.
     */
    private CFS_TProxy iCFSProxy;

    AE_TAALClt(AE_TEnvHandler aEnvHandler, CFS_TProxy aCFSProxy) {
        iEnvHandler = aEnvHandler;
        iCFSProxy = aCFSProxy;
    }

    /**
     * @param aElem root elem must be aalclt
     * @return always 0
     */
    int Process(Element aElem, boolean aPrep, AE_TConflictCollector aConflictCollector) throws Exception {
        int res = 0;
        // Only direct children are visited; text and comment nodes fail the type check, and
        // elements other than echo and cmd are ignored.
        Node child = aElem.getFirstChild();
        while (child != null) {
            if (child.getNodeType() == Node.ELEMENT_NODE) {
                Element elem = (Element) child;
                String elemName = elem.getNodeName();
                if ("echo".equals(elemName)) {
                    String str = AE_TUtl.GetElText(elem);
                    sLogger.info(str);
                }
                else if ("cmd".equals(elemName)) {
                    // The result is unused; an exception for an unknown or missing command leaves
                    // Process at once, so later siblings are not run.
                    ProcessCmd(elem, aPrep, aConflictCollector);
                }
            }
            child = child.getNextSibling();
        }
        return res;
    }

    private int ProcessCmd(Element aElem, boolean aPrep, AE_TConflictCollector aConflictCollector) throws Exception {
        int res = 0;
        // DOM getAttribute yields an empty string for a missing attribute, so the length test is
        // what rejects an absent nam.
        String cmdName = aElem.getAttribute("nam");
        if (cmdName != null && cmdName.length() > 0) {
            if ("import".equals(cmdName)) {
                DoImport(aElem, aPrep, aConflictCollector);
            }
            else {
                throw new Exception("Not implemented: " + cmdName);
            }
        }
        else {
            throw new Exception("Problem in aalclt element: no cmd specified.");
        }
        return res;
    }

    /**
     * Extracts the AAL files from the given dir and
     * imports them into the bg_data_custom/dat/ArtPro Action Lists folder.
     * In preparation mode only conflicts with existing files are collected.
     * <pre>
     * Usage:
     * <aalclt>
     *  <cmd nam="import">
     *   <folder>Custom/AAL</folder>
     *  </cmd>
     * </aalclt>
     * </pre>
     */
    private int DoImport(Element aCmdElem, boolean aPrep, AE_TConflictCollector aConflictCollector) throws Exception {
        int res = 0;
        String folder = AE_TUtl.GetTextOfChild(aCmdElem, "folder");
        if (folder != null && folder.length() > 0) {
            // For example, folder Custom/AAL becomes the resolved data folder path followed by
            // /Custom/AAL.
            File src = new File(iEnvHandler.ResolveAsPath("%CURR_DATAFOLDER%/" + folder));

            if (src.exists()) {
                BG_TURL dataCustomUrl = iCFSProxy.GetRootDirectory("bg_data_custom");
                File custDataFile = new File(dataCustomUrl.LocalName());
                if (custDataFile.exists()) {
                    File datFile = new File(custDataFile, "dat");
                    // The dat folder is created whether or not aPrep is set.
                    if (!datFile.exists()) {
                        datFile.mkdirs();
                    }
                    File aalFile = new File(datFile, "ArtPro Action Lists");
                    if (!aalFile.exists()) {
                        // In preparation mode a missing target folder means no file can clash, so
                        // the method returns with no conflicts collected.
                        if (!aPrep) {
                            aalFile.mkdirs();
                        }
                        else {
                            return res;
                        }
                    }

                    // Subfolders are skipped below, so the import is not recursive.
                    File[] files = src.listFiles();
                    for (int inx = 0; inx < files.length; inx++) {
                        try {
                            if (files[inx].isDirectory()) {
                                continue;
                            }
                            String aalFileName = files[inx].getName();
                            File target = new File(aalFile, aalFileName);
                            // Preparation only records a conflict of type sCmdAddAAL for a target
                            // that already exists; nothing is written.
                            if (aPrep) {
                                if (target.exists() && aConflictCollector != null) {
                                    aConflictCollector.addConflict(AE_TConflictCollector.createConflict(AE_TConflictCollector.sCmdAddAAL, target.toString()));
                                }
                            }
                            else {
                                AE_TUtl.CopyFile(files[inx], target);
                                // Whether the target exists after the copy is the only success
                                // test used for the log message.
                                if (target.exists()) {
                                    sLogger.info("imported as ArtPro Action List: " + target);
                                }
                                else {
                                    sLogger.info("Problem occured while importing as ArtPro Action List: " + target);
                                }
                            }
                        }
                        catch (Throwable aThr) {
                            // Failures are caught per file, so one bad file does not stop the
                            // remaining ones from being imported.
                            sLogger.error("Problem installing ArtPro Action List from " + files[inx]);
                        }
                    }
                }
                else {
                    // A missing bg_data_custom root, unreadable source or absent folder element
                    // each abort the whole command with an exception.
                    throw new Exception("Problem in aalclt-import element: bg_data_custom folder does not exist: " + custDataFile);
                }
            }
            else {
                throw new Exception("Problem in aalclt-import element: cannot read folder " + src);
            }
        }
        else {
            throw new Exception("Problem in aalclt-import element: no folder specified.");
        }
        return res;
    }
}
