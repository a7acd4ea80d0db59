/*
 * Builds, on first request, one compound test per file-server root node found in the server
 * configuration tree. Each pairs a file-server test with a disk-space test that lists it as
 * prerequisite. The helper set through the inherited setter supplies the host and all
 * configuration lookups, so it must be assigned before getTests is called. The resulting array is
 * cached. A main method runs the suite standalone and prints each result to standard output.
 */
package com.dorviza.server.diagnostics.servertests;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.dorviza.server.diagnostics.DI_IResult;
import com.dorviza.server.diagnostics.DI_ITest;
import com.dorviza.server.diagnostics.DI_TCompoundTest;
import com.dorviza.server.diagnostics.DI_TLocalizedString;

import java.util.Arrays;
import java.util.Enumeration;
import java.util.Vector;

public class DI_TContainersTestSuite extends DI_TAbstractServerTestSuite {

    /**
     * Null until getTests first runs; afterwards it holds the cached result, even an empty one.
     */
    private DI_ITest iTests[];

//  build and run test without an ECFS and a Server Framework
    public static void main(String argv[]) {

        long l = System.currentTimeMillis();
        DI_TServerTestHelper helper = new DI_TServerTestHelper();

        // The BG_SERVER environment variable gives the host, and a command-line argument found
        // below replaces it.
        String bgServer=System.getenv("BG_SERVER");
        if(bgServer!=null)
            helper.setHost(bgServer);

        // Scanning starts at index 1, so argv[0] is never used. The first later argument not
        // starting with "-" becomes the host and ends the scan.
        for (int i=1;i<argv.length;i++) { // parse command line arguments
            if (!argv[i].startsWith("-")) {
                helper.setHost(argv[i]);
                break;
            }
        }

        DI_TContainersTestSuite testsuite = new DI_TContainersTestSuite();
        testsuite.setServerTestHelper(helper);
        DI_ITest tests[] = testsuite.getTests();
        for (int t=0;t<tests.length;t++) {
            DI_IResult res = tests[t].execute();
            System.out.print(res.getStatus());
            System.out.print(" : ");
            System.out.print(res.getDetails().toString());
            String messages[] = res.getMessages();
            for (int m=0;m<messages.length;m++) {
                System.out.print("; ");
                System.out.print(messages[m]);
            }
            if (res.getException()!=null)
                System.out.println(res.getException().toString());
            System.out.println();
        }
    }


    public String getName() {
        return "Containers";
    }

    public DI_ITest[] getTests() {
        // Without an assigned helper every lookup throws; each exception is caught and printed,
        // and the list ends up empty. It is cached anyway, so later calls do not retry.
        if (iTests==null) {
            Vector<DI_ITest> v = new Vector<DI_ITest>();
            try {

                double dErrorThreshold = -1;
                try {
                    Object oQueryResult = null;
                    // The threshold is configured as a percentage: a stored value of "95" becomes
                    // 0.95. A missing value, a failed lookup or a failed parse leaves -1, which
                    // below means the disk-space test keeps its own default.
                    oQueryResult = getServerTestHelper().getCFSDataOfChild("/Servers/Containerserver/diskfullerrorthreshold");
                    if (oQueryResult!=null)
                        dErrorThreshold = Double.parseDouble(oQueryResult.toString())/100.0;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                double dWarningThreshold = -1;
                try {
                    Object oQueryResult = null;
                    oQueryResult = getServerTestHelper().getCFSDataOfChild("/Servers/Containerserver/diskfullwarningthreshold");
                    if (oQueryResult!=null)
                        dWarningThreshold = Double.parseDouble(oQueryResult.toString())/100.0;
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // If this lookup or anything in the loop throws, the stack trace is printed
                    // and the tests built up to that point are still returned.
                    BG_TTree treeRoot = getServerTestHelper().getCFSChild("/Servers/FileServer/RootNodes");

                    Vector rootnodenames = new Vector(Arrays.asList(treeRoot.GetChildrenList()));
                    Enumeration enumRootNodeNames = rootnodenames.elements();
                    while (enumRootNodeNames.hasMoreElements()) {
                        String rootNodeName = (String)enumRootNodeNames.nextElement();
                        DI_TCompoundTest containerTest = new DI_TCompoundTest(rootNodeName,
                                new DI_TLocalizedString("servertests.name.CONTAINER", rootNodeName),
                                new DI_TLocalizedString("servertests.descr.CONTAINER", rootNodeName),
                                this);
                        DI_TFileServerTest fileserverTest = new DI_TFileServerTest(this, getServerTestHelper().getHost(), rootNodeName, (BG_TURL)treeRoot.GetChild(rootNodeName).GetData());
                        // The disk-space test checks the local name of the root node's BG_TURL and
                        // names the file-server test built just above as its prerequisite.
                        DI_TContainerDiskSpaceTest diskspaceTest = new DI_TContainerDiskSpaceTest(this, new DI_ITest[] {fileserverTest}, rootNodeName, ((BG_TURL)treeRoot.GetChild(rootNodeName).GetData()).LocalName());
                        if (dErrorThreshold>=0)
                            diskspaceTest.setErrorThreshold(dErrorThreshold);
                        if (dWarningThreshold>=0)
                            diskspaceTest.setWarningThreshold(dWarningThreshold);
                        containerTest.addTest(fileserverTest);
                        containerTest.addTest(diskspaceTest);

                        v.add(containerTest);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            iTests = v.toArray(new DI_ITest[v.size()]);
        }
        return iTests;
    }
}
