/*
 * Collects disk-space tests for the folders the server relies on, and offers a command-line entry
 * point that runs them and prints each result. The folders come from environment variables for the
 * installation, custom and temporary folders. A backup destination is added from the settings file
 * under the data folder, or derived from that folder when no settings are found. Tests are built
 * on the first getTests call and cached, so later calls return the same array even if the
 * environment changes.
 */
package com.dorviza.server.diagnostics.servertests;

import com.ralletor.bg.core.server.bgtypes.BG_TBuildInfo;
import com.dorviza.server.br.BR_TSettings;
import com.dorviza.server.diagnostics.DI_IResult;
import com.dorviza.server.diagnostics.DI_ITest;
import com.dorviza.server.diagnostics.DI_TLocalizedString;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

public class DI_TDisksTestSuite extends DI_TAbstractServerTestSuite {

    /** All tests in this set */
    private DI_ITest[] iTests;

    /**
     * Runs every test of the suite on the console; the host comes from BG_SERVER and is overridden
     * by the first argument after args[0] that does not start with "-", so arguments {"x", "-v",
     * "hostA"} select hostA.
     */
    public static void main(final String[] args) {
        long start = System.currentTimeMillis();
        DI_TServerTestHelper helper = new DI_TServerTestHelper();
        String serverHost = System.getenv("BG_SERVER");
        if (serverHost != null) {
            helper.setHost(serverHost);
        }
        for (int i = 1; i < args.length; i ++) {
            if (!args[i].startsWith("-")) {
                helper.setHost(args[i]);
                break;
            }
        }

        DI_TDisksTestSuite testSuite = new DI_TDisksTestSuite();
        testSuite.setServerTestHelper(helper);

        DI_ITest[] tests = testSuite.getTests();
        for (DI_ITest test : tests) {
            DI_IResult result = test.execute();

            System.out.print(result.getStatus());
            System.out.print(" : ");
            System.out.print(result.getDetails().toString());

            for (String message : result.getMessages()) {
                System.out.print("; ");
                System.out.print(message);
            }

            // An exception is printed right after the messages and is followed by the println
            // below, so a failed test ends with an extra empty line.
            if (result.getException() != null) {
                System.out.println(result.getException().toString());
            }
            System.out.println();
        }
    }

    /** Returns the internal name (english only) of this test suite
     * @return the test suite's internal name
     */
    @Override
    public String getName() {
        return "Disks";
    }

    @Override
    public DI_ITest[] getTests() {
        // The array is assigned even after an exception in the block below, so a failure while
        // building is not retried on a later call.
        if (iTests == null) {
            // Construct all tests in this set
            Vector<DI_ITest> tests = new Vector<DI_ITest>();

            // Each folder test is added only when its variable is set and non-empty, in the order
            // installation, custom, temporary, backup.
            try {
                // Get environment variables for particular folders.
                String installationFolder = System.getenv(BG_TBuildInfo.GetProductTreeName());
                if ((installationFolder != null) && !installationFolder.isEmpty()) {
                    tests.add(new DI_TSystemFolderDiskSpaceTest(this, "InstallationFolder", new DI_TLocalizedString("servertests.diskspace_installationfolder.name"), new DI_TLocalizedString("servertests.diskspace_installationfolder.desc", installationFolder), installationFolder));
                }

                String customFolder = System.getenv("BG_DATA_CUSTOM_V010");
                if ((customFolder != null) && !customFolder.isEmpty()) {
                    tests.add(new DI_TSystemFolderDiskSpaceTest(this, "CustomFolder", new DI_TLocalizedString("servertests.diskspace_customfolder.name"), new DI_TLocalizedString("servertests.diskspace_customfolder.desc", customFolder), customFolder));
                }

                String tempFolder = System.getenv("BG_TMP");
                if ((tempFolder != null) && !tempFolder.isEmpty()) {
                    tests.add(new DI_TSystemFolderDiskSpaceTest(this, "TemporaryFolder", new DI_TLocalizedString("servertests.diskspace_temporaryfolder.name"), new DI_TLocalizedString("servertests.diskspace_temporaryfolder.desc", tempFolder), tempFolder));
                }

                String dataFolder = System.getenv("BG_DATA_FASTSERVER_V100");

                BR_TSettings settings = new BR_TSettings();
                // If BG_DATA_FASTSERVER_V100 is unset, new File(null) throws a
                // NullPointerException; the catch below keeps the tests already added and the
                // backup test is skipped.
                settings.setDATAROOT(new File(dataFolder));

                // An empty table means no settings file was found.
                Hashtable<String, Object> ht = settings.ParseSettingsFile();
                if (ht == null || ht.isEmpty()) {
                    ht = new Hashtable<String, Object>();
                    // The fallback backup folder is a sibling of the data folder: a data folder
                    // "/data/fs" gives "/data/AEBackup" as an absolute path.
                    ht.put("BackupDestination", new File(new File(dataFolder).getParent(), "AEBackup").getAbsolutePath());
                }

                // A BackupDestination value that is not a String throws a ClassCastException,
                // which the catch handles like any other failure.
                String backupFolder = (String) ht.get("BackupDestination");
                if ((backupFolder != null) && !backupFolder.isEmpty()) {
                    tests.add(new DI_TSystemFolderDiskSpaceTest(this, "BackupFolder", new DI_TLocalizedString("servertests.diskspace_backupfolder.name"), new DI_TLocalizedString("servertests.diskspace_backupfolder.desc", backupFolder), backupFolder));
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            iTests = tests.toArray(new DI_ITest[tests.size()]);
        }

        return iTests;
    }

}
