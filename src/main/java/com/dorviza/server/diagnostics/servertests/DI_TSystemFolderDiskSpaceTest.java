/*
 * Checks the free disk space of the file store that holds a configured path and reports OK,
 * WARNING or ERROR with localized details. execute resolves the path through the default file
 * system, reads usable and total space, and compares usable space against two fixed thresholds,
 * testing the error threshold first. The formatting helpers toSizeString and
 * toDiskSpaceAvailableString come from DI_TAbstractDiskSpaceTest. A store that reports zero total
 * space yields the "test failed" ERROR, and so does any exception while querying, in which case
 * the exception is also attached.
 */
package com.dorviza.server.diagnostics.servertests;

import com.dorviza.server.diagnostics.DI_IResult;
import com.dorviza.server.diagnostics.DI_ITest;
import com.dorviza.server.diagnostics.DI_ITestSuite;
import com.dorviza.server.diagnostics.DI_TLocalizedString;
import com.dorviza.server.diagnostics.DI_TResultBuilder;

import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.nio.file.Files;

public class DI_TSystemFolderDiskSpaceTest extends DI_TAbstractDiskSpaceTest {

    /**
     * Smallest amount of disk space left allowed before we give a warning.
     */
    private static final long FREE_SPACE_WARNING_THRESHOLD = 20 * (long) Math.pow(1024, 3);

    /**
     * Smallest amount of disk space left allowed before we give an error.
     */
    private static final long FREE_SPACE_ERROR_THRESHOLD = 5 * (long) Math.pow(1024, 3);

    /**
     * Folder label inserted into every details message.
     */
    private DI_TLocalizedString iLocalizedFolderDescription;
    private String iFilePath;

    /**
     * The id becomes "DiskSpace-" plus the suffix; a suffix of "Logs" gives "DiskSpace-Logs". The
     * server name fills the test name and description, and the test has no child tests.
     */
    public DI_TSystemFolderDiskSpaceTest(DI_ITestSuite iParentTestSuite,
                                              String iIdSuffix,
                                              DI_TLocalizedString iLocalizedServerName,
                                              DI_TLocalizedString iLocalizedLogFolderDescription,
                                              String iFilePath) {
        super(
            // id
            "DiskSpace-" + iIdSuffix,
            // name
            new DI_TLocalizedString("servertests.name.DISK_SPACE", iLocalizedServerName),
            // description
            new DI_TLocalizedString("servertests.desc.DISK_SPACE", iLocalizedServerName),
            iParentTestSuite,
            new DI_ITest[] {});
        this.iLocalizedFolderDescription = iLocalizedLogFolderDescription;
        this.iFilePath = iFilePath;
    }

    @Override
    public DI_IResult execute() {
        DI_TResultBuilder resultBuilder = new DI_TResultBuilder();

        try {
            // An invalid or missing path raises an exception here, which the catch below turns
            // into an ERROR result.
            FileStore store = Files.getFileStore(FileSystems.getDefault().getPath(iFilePath));
            // A total of zero is treated as an unreadable store rather than a full disk.
            if (store.getTotalSpace() > 0) {
                // Usable space counts only the bytes this JVM can write, so it can be lower than
                // the store's unallocated space.
                long freeSpace = store.getUsableSpace();
                long capacity = store.getTotalSpace();
                // The comparisons are strict: 3 GiB usable gives ERROR, exactly 5 GiB gives
                // WARNING, 10 GiB gives WARNING and 25 GiB gives OK.
                if (freeSpace < FREE_SPACE_ERROR_THRESHOLD) {
                    resultBuilder.setStatus(DI_IResult.Status.ERROR);
                    resultBuilder.setDetails(new DI_TLocalizedString(
                        "servertests.diskspace_error",
                        iLocalizedFolderDescription,
                        toSizeString(FREE_SPACE_ERROR_THRESHOLD),
                        toDiskSpaceAvailableString(freeSpace, capacity)));
                }
                else if (freeSpace < FREE_SPACE_WARNING_THRESHOLD) {
                    resultBuilder.setStatus(DI_IResult.Status.WARNING);
                    resultBuilder.setDetails(new DI_TLocalizedString(
                        "servertests.diskspace_warning",
                        iLocalizedFolderDescription,
                        toSizeString(FREE_SPACE_WARNING_THRESHOLD),
                        toDiskSpaceAvailableString(freeSpace, capacity)));
                }
                else {
                    resultBuilder.setStatus(DI_IResult.Status.OK);
                    resultBuilder.setDetails(new DI_TLocalizedString(
                        "servertests.diskspace_ok",
                        iLocalizedFolderDescription,
                        toDiskSpaceAvailableString(freeSpace, capacity)));
                }
            }
            else {
                resultBuilder.setStatus(DI_IResult.Status.ERROR);
                resultBuilder.setDetails(new DI_TLocalizedString(
                    "servertests.diskspace_test_failed",
                    iLocalizedFolderDescription));
            }
        }
        catch (Exception e) {
            // Path resolution and store query failures end up here, reusing the same details key
            // as the zero-capacity case but keeping the exception.
            resultBuilder.setStatus(DI_IResult.Status.ERROR);
            resultBuilder.setDetails(new DI_TLocalizedString(
                "servertests.diskspace_test_failed",
                iLocalizedFolderDescription));
            resultBuilder.setException(e);
            return resultBuilder.toResult();
        }

        return resultBuilder.toResult();
    }
}
