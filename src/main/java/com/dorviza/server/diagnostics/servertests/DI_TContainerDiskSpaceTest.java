/*
 * Decides how full the file store holding one container root-node path is and reports OK, WARNING
 * or ERROR with localized details built through the inherited size formatting. The setters may
 * change the thresholds before execute runs. Any exception, or a store reporting zero total size,
 * yields an ERROR result instead of propagating.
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

/**
 * This test checks the available disk space of a containerserver rootnode directory.
 * Below a certain free space threshold, a warning is given. Below another (usually lower) threshold, an error is given.
 */
public class DI_TContainerDiskSpaceTest extends DI_TAbstractDiskSpaceTest {
    private String iShareName;
    private String iFilePath;

    /** As a fraction, from 0.0 to 1.0. */
    private double iWarningThreshold = 0.90, iErrorThreshold = 0.99;

    public DI_TContainerDiskSpaceTest(DI_ITestSuite iParent, DI_ITest iPrerequisites[], String shareName, String filePath) {
        super("ContainerDiskSpace-" + shareName,
                new DI_TLocalizedString("servertests.name.CONTAINER_DISK_SPACE", shareName),
                new DI_TLocalizedString("servertests.desc.CONTAINER_DISK_SPACE", shareName),
                iParent, iPrerequisites);
        this.iShareName = shareName;
        this.iFilePath = filePath;
    }

    public void setWarningThreshold(double iThreshold) {
        this.iWarningThreshold = iThreshold;
    }

    /**
     * Neither setter checks its range. The error check runs first, so an error threshold at or
     * below the warning threshold leaves WARNING unreachable.
     */
    public void setErrorThreshold(double iThreshold) {
        this.iErrorThreshold = iThreshold;
    }

    public DI_IResult execute() {
        DI_TResultBuilder res = new DI_TResultBuilder();

        try {
            // The store is the volume containing the path, so the figures cover that whole volume,
            // not just the directory.
            FileStore fs = Files.getFileStore(FileSystems.getDefault().getPath(iFilePath));

            // A total of zero would make the ratio below a division by zero, so such a store
            // counts as a failed test.
            if (fs.getTotalSpace()>0) {
                long usableSpace = fs.getUsableSpace();
                long totalSpace = fs.getTotalSpace();

                // This is a used fraction, despite the name: 50 GB usable of 1000 GB gives 1 -
                // 0.05 = 0.95, which is past the default 0.90 but below 0.99, so the result is
                // WARNING.
                double diskPercentageFull = 1.0 - usableSpace /(double) totalSpace;
                if (diskPercentageFull >= iErrorThreshold) {
                    res.setStatus(DI_IResult.Status.ERROR);
                    res.setDetails(new DI_TLocalizedString("servertests.container_diskspace_almostfull",
                            iShareName, iFilePath, toDiskSpaceAvailableString(usableSpace, totalSpace)));
                } else if (diskPercentageFull >= iWarningThreshold) {
                    res.setStatus(DI_IResult.Status.WARNING);
                    res.setDetails(new DI_TLocalizedString("servertests.container_diskspace_nearlyfull",
                            iShareName, iFilePath, toDiskSpaceAvailableString(usableSpace, totalSpace)));
                } else {
                    res.setStatus(DI_IResult.Status.OK);
                    res.setDetails(new DI_TLocalizedString("servertests.container_diskspace_ok",
                            iShareName, toDiskSpaceAvailableString(usableSpace, totalSpace)));
                }
            } else {
                res.setStatus(DI_IResult.Status.ERROR);
                res.setDetails(new DI_TLocalizedString("servertests.container_diskspace_test_failed",
                        iShareName, iFilePath));
            }
        } catch (Exception e) {
            // A missing or unreadable path ends here, and the exception is kept on the result so
            // its cause can be shown.
            res.setStatus(DI_IResult.Status.ERROR);
            res.setDetails(new DI_TLocalizedString("servertests.container_diskspace_test_failed",
                    iShareName, iFilePath));
            res.setException(e);
            return res.toResult();
        }
        return res.toResult();
    }

}
