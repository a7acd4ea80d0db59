/*
 * Reads a returned JDF job ticket and reports three things: the attributes of its ProcessRun
 * audit, the root node status, and the output files named by RunList resources linked as Output,
 * grouped by file extension. getOutputs gets the output RunLists from searchAllOutputRunLists and
 * prefers the one whose link ProcessUsage is SheetElements. For that resource it resolves each
 * child file spec against the child's directory and checks existence up to three times, one second
 * apart. Without such a resource it flattens the children of every output RunList, takes a
 * directory from an eg:DirectoryPool or Directory attribute, and checks each file once. Files not
 * found are left out, and a failing entry is printed and skipped so later entries are still read.
 */
package com.ralletor.bg.core.lotus.Workflow.Imaging.task.jdf;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.io.File;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.cip4.jdflib.core.JDFElement;
import org.cip4.jdflib.core.KElement;
import org.cip4.jdflib.pool.JDFAuditPool;
import org.cip4.jdflib.resource.JDFResource;
import org.cip4.jdflib.resource.process.JDFRunList;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class IE_TJDFReaderForReturnJDF extends IE_TJDFHandler {
    private static final Logger sLogger = Logger.getLogger(IE_TJDFReaderForReturnJDF.class);
    /**
     * Compared case-insensitively with the name of each RunList link's usage to keep only output
     * RunLists.
     */
    private static String sOutput  = "Output";

    public IE_TJDFReaderForReturnJDF(File _JDFFile) throws Exception {
        super(_JDFFile);
    }

    /**
     * Returns attribute name to value for the first ProcessRun element in the audit pool of the
     * inherited root node; the table is empty when there is no audit pool or no ProcessRun.
     */
    public Hashtable<String, String> getProcessRun() {
        Hashtable<String, String> ProcessRun = new Hashtable<>();

        JDFAuditPool pool = iRootNode.getAuditPool();
        if (pool !=  null) {
            KElement Process = pool.getElement("ProcessRun");
            if (Process != null) {
                NamedNodeMap Attributes = Process.getAttributes();
                for (int i=0; i<Attributes.getLength(); i++) {
                    Node at = Attributes.item(i);
                    if (at != null) {
                        // attribute nodes print as name="value"
                        String[] sp = at.toString().split("=\"");
                        // An attribute whose value itself contains =" splits into more than two
                        // pieces and is dropped.
                        if (sp.length == 2) {
                            String attributeName = sp[0];
                            // For Status="Completed", sp[1] is Completed" and this yields
                            // Completed; for an empty value sp[1] is a lone quote, and the -1
                            // limit keeps the split at two empty strings instead of an empty array
                            // whose [0] would throw.
                            String attributeValue = sp[1].split("\"", -1)[0];
                            if (attributeName != null) {
                                ProcessRun.put(attributeName, attributeValue);
                            }
                        }
                    }
                }
            }
        }
        return ProcessRun;
    }

    /**
     * Returns extension to list of existing output files, each file listed once per extension; the
     * table is empty when no output RunList or no existing file is found.
     */
    public Hashtable<String, Vector<BG_TURL>> getOutputs() {
        Hashtable<String, Vector<BG_TURL>> outputs = new Hashtable<>();

        Vector<JDFResource> outputRunLists = searchAllOutputRunLists();
        if (outputRunLists != null) {
            JDFResource outputSheetRunList = searchForSheetElementRunList(outputRunLists);
            if (outputSheetRunList != null) {
                int nb = 0;
                JDFRunList rl = null;
                // walk the RunList children of the output sheet resource (ProcessUsage == SheetElements)
                    for (rl = (JDFRunList)(outputSheetRunList.getElement("RunList", null, nb++)); rl != null; rl = (JDFRunList)(outputSheetRunList.getElement("RunList", null, nb++)) ) {
                    String filespec = rl.getLayoutElement().getFileSpec().getURL();
                    if (!filespec.contains("file://"))
                    {
                        String dir = rl.getDirectory();
                        if (dir != null)
                            filespec = dir + filespec;
                    }
                    try {
                        BG_TURL outputFile;
                        // If the constructor rejects the spec, FromString2 is tried; if that also
                        // throws, the outer catch skips just this entry.
                        try {
                            outputFile = new BG_TURL(filespec);
                        }
                        catch (Exception ee) {
                            outputFile = BG_TURL.FromString2(filespec);
                        }
                        String ext = outputFile.Extension();
                        Vector<BG_TURL> EXT_Lst = null;
                        if (!outputs.containsKey(ext)) {
                            // Retry budget: with COUNT 3 the file is checked at most three times
                            // with a sleep after the first two misses, so an absent file costs
                            // about two seconds before the warning; a hit on the second check logs
                            // attempt 3 + 1 - 2 = 2.
                            final int DELAY_TIME = 1000;
                            final int COUNT = 3;
                            int nbAttempt = COUNT;
                            while (nbAttempt > 0) {
                                if (fileExists(outputFile)) {
                                    if (nbAttempt < COUNT) {
                                        sLogger.warn("found output file: " + outputFile + " (attempt " + Integer.toString(COUNT + 1 - nbAttempt) + ")");
                                    }
                                    EXT_Lst = new Vector<>();
                                    EXT_Lst.add(outputFile);
                                    outputs.put(ext, EXT_Lst);
                                    break;
                                }
                                else {
                                    try {
                                        if (--nbAttempt > 0) {
                                            Thread.sleep(DELAY_TIME);
                                        } else {
                                            sLogger.warn("can't find output file :" + outputFile);
                                        }
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                        else {
                            // contains relies on BG_TURL.equals, so a file listed twice by several
                            // RunLists is checked and added only once.
                            EXT_Lst = outputs.get(ext);
                            if (!EXT_Lst.contains(outputFile)) {
                                final int DELAY_TIME = 1000;
                                final int COUNT = 3;
                                int nbAttempt = COUNT;
                                while (nbAttempt > 0) {
                                    if (fileExists(outputFile)) {
                                        if (nbAttempt < COUNT) {
                                            sLogger.warn("found output file: " + outputFile + " (attempt " + Integer.toString(COUNT + 1 - nbAttempt) + ")");
                                        }
                                        EXT_Lst.add(outputFile);
                                        outputs.put(ext, EXT_Lst);
                                        break;
                                    }
                                    else {
                                        try {
                                            if (--nbAttempt > 0) {
                                                Thread.sleep(DELAY_TIME);
                                            } else  {
                                                sLogger.warn("can't find output file :" + outputFile);
                                            }
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // fall back to the older algorithm if no RunList with ProcessUsage == SheetElements
            else {
                    // Holds one directory for the whole fallback scan; once set, it is reused for
                    // every later entry.
                    String newDirectoryURL = null;
                    Vector<JDFRunList> all_rl = new Vector<>();
                    // Collects the direct RunList children of every output RunList into one flat
                    // list, in resource order.
                    for (int idx = 0; idx < outputRunLists.size(); idx++) {
                        int nb = 0;
                        JDFRunList rl = null;
                        boolean stillExistsOutput = true;
                        do {
                            rl = (JDFRunList)(outputRunLists.get(idx).getElement("RunList", null, nb++));
                            if (rl != null) {
                                all_rl.add(rl);
                            } else {
                                stillExistsOutput = false;
                            }
                        } while (stillExistsOutput);
                    }
                    int sheetNumber = 0;
                    while (sheetNumber < all_rl.size()) {
                        boolean stillExistsOutput = true;
                        int nb = 0;
                        JDFRunList rl = null;
                        do {
                            rl = (JDFRunList) (all_rl.get(sheetNumber)).getElement("RunList", null, nb++);
                            // An entry with no RunList children while nothing has been found yet
                            // is read as old style; it contributes no file itself, only the
                            // directory taken from the output RunList at the same index.
                            if ((rl == null) && (outputs.size() == 0)) {// this must be the old style jdf
                                try {
                                    rl = all_rl.get(sheetNumber);
                                    String filespec = rl.getLayoutElement().getFileSpec().getURL();
                                    // An empty spec, or any other exception in this block, ends
                                    // the scan of this entry without setting a directory.
                                    if (filespec.isEmpty())
                                        throw new Exception("empty filespec");

                                    // fix datasource path in old jdf format
                                    final String DirectoryPoolName = "eg:DirectoryPool";
                                    JDFResource or = outputRunLists.get(sheetNumber);
                                    KElement ke = or.getElement(DirectoryPoolName);
                                    if (ke != null) {
                                        KElement dire = ke.getElement("Directory");
                                        String directoryURL = dire.getAttribute("URL");
                                        newDirectoryURL = directoryURL; // save for future use
                                    } else {
                                        String directoryURL = or.getAttribute("Directory");
                                        newDirectoryURL = directoryURL; // save for future use
                                    }

                                    rl = null; // we exit the loop
                                }
                                catch (Exception ex) {
                                    rl = null; // we exit the loop

                                }
                            }
                            if (rl == null) {
                                stillExistsOutput = false;
                            }
                            if (stillExistsOutput) {
                                String filespec = rl.getLayoutElement().getFileSpec().getURL();
                                if (!filespec.contains("file://"))
                                {
                                    // rl.getDirectory is consulted only while no directory is
                                    // known yet, and an empty directory string is not prefixed.
                                    if (newDirectoryURL == null)
                                        newDirectoryURL = rl.getDirectory();
                                    if ((newDirectoryURL != null) && (!newDirectoryURL.equalsIgnoreCase("")))
                                        filespec = newDirectoryURL + filespec;
                                }
                                try {
                                    BG_TURL outputFile;
                                    try {
                                        outputFile = new BG_TURL(filespec);
                                    } catch (Exception ee) {
                                        // Before the fallback parse the spec is URL-decoded as
                                        // UTF-8, e.g. my%20file.pdf becomes my file.pdf.
                                        String XName = URLDecoder.decode(filespec, "UTF-8");
                                        outputFile = BG_TURL.FromString2(XName);
                                    }
                                    String ext = outputFile.Extension();
                                    Vector<BG_TURL> EXT_Lst = null;
                                    // Unlike the SheetElements path, existence is checked once
                                    // here with no retry.
                                    if (outputs.containsKey(ext)) {
                                        EXT_Lst = outputs.get(ext);
                                        if (!EXT_Lst.contains(outputFile)) {
                                            if (fileExists(outputFile)) {
                                                EXT_Lst.add(outputFile);
                                                outputs.put(ext, EXT_Lst);
                                            }
                                        }
                                    } else {
                                        if (fileExists(outputFile)) {
                                            EXT_Lst = new Vector<>();
                                            EXT_Lst.add(outputFile);
                                            outputs.put(ext, EXT_Lst);
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } while (rl != null);

                        ++sheetNumber;
                    }
                }
        }

        return outputs;
    }

    /**
     * Converts the URL to a URI and asks the file system; File(URI) accepts only absolute file:
     * URIs, so any other scheme or a conversion error prints a stack trace and yields false.
     */
    private boolean fileExists(BG_TURL aBG_TURL) {
        boolean aFileExists = false;
        try {
            File aFile = new File(aBG_TURL.ToURI());
            aFileExists = aFile.exists();
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

        return aFileExists;
    }

    /**
     * Fetches RunList resources by increasing index until the first null, then keeps those whose
     * root link usage name equals Output ignoring case.
     */
    private Vector<JDFResource> searchAllOutputRunLists() {
        Vector<JDFResource> allOutputRunLists = new Vector<>();
        Vector<JDFResource> allRunLists = new Vector<>();

        int i = 0;
        JDFResource resource;
        do {
            resource = iJDFResources.getResource("RunList", i);
            if (resource != null) {
                allRunLists.add(resource);
            }
            ++i;
        } while (resource != null);

        for (int j = 0; j < allRunLists.size(); j++) {
            if (iJDFResources.getResourceUsage(allRunLists.get(j)).getName().equalsIgnoreCase(sOutput)) {
                allOutputRunLists.add(allRunLists.get(j));
            }
        }

        return allOutputRunLists;
    }

    /**
     * Returns the first output RunList whose link ProcessUsage is SheetElements, ignoring case, or
     * null when none matches, which sends getOutputs to its fallback path.
     */
    private JDFResource searchForSheetElementRunList(Vector<JDFResource> outputRunLists) {
        JDFResource outputSheetRunList = null;

        for (JDFResource outputRunList : outputRunLists) {
            String processUsage = iJDFResources.getProcessUsage(outputRunList);
            if ((processUsage != null) && processUsage.equalsIgnoreCase("SheetElements")) {
                outputSheetRunList = outputRunList;
                break;
            }
        }

        return outputSheetRunList;
    }

    /**
     * Reports Aborted when there is no root node, otherwise the root node's own status.
     */
    public JDFElement.EnumNodeStatus getStatus() {
        JDFElement.EnumNodeStatus status = JDFElement.EnumNodeStatus.Aborted;
        if (iRootNode !=  null) {
            status = iRootNode.getStatus();
        }
        return status;
    }
}
