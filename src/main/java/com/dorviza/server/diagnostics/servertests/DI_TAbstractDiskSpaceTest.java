package com.dorviza.server.diagnostics.servertests;

import com.dorviza.server.diagnostics.DI_ITest;
import com.dorviza.server.diagnostics.DI_ITestSuite;
import com.dorviza.server.diagnostics.DI_TAbstractTest;
import com.dorviza.server.diagnostics.DI_TLocalizedString;

import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * An abstract class for a test that checks disk space.
 * Offers a method for formatting the result string: {@link #toDiskSpaceAvailableString(long, long)}.
 */
public abstract class DI_TAbstractDiskSpaceTest extends DI_TAbstractTest {
    public DI_TAbstractDiskSpaceTest(String id,
                                     DI_TLocalizedString name,
                                     DI_TLocalizedString description,
                                     DI_ITestSuite parent,
                                     DI_ITest[] prerequisites) {
        super(id, name, description, parent, prerequisites);
    }

    /**
     * Both arguments are byte counts. They fill the two arguments of the "diskspace_available"
     * message, usable space first.
     */
    protected DI_TLocalizedString toDiskSpaceAvailableString(long usableDiskSpace, long totalSpace) {
        return new DI_TLocalizedString(
                "servertests.diskspace_available",
                toSizeString(usableDiskSpace),
                toSizeString(totalSpace));
    }

    protected DI_TLocalizedString toSizeString(long diskSize) {
        // This is the floor of log base 1024. For example, 1,572,864 bytes gives pow 2 (megabytes)
        // and prints as 1.5.
        int pow = (int) (Math.log10(diskSize)/Math.log10(1024));
        String[] magnitudes = { "bytes", "kilobytes", "megabytes", "gigabytes", "terabytes"};
        // keep the index inside the known magnitudes (a size of 0 gives a huge negative power)
        pow = Math.max(0, Math.min(pow, magnitudes.length - 1));
        NumberFormat f = DecimalFormat.getNumberInstance();
        // Plain byte counts are whole numbers. Larger units keep at most one decimal digit.
        f.setMaximumFractionDigits(diskSize<1024 ? 0 : 1);

        return new DI_TLocalizedString("servertests.diskspace_size_" + magnitudes[pow],
                f.format(diskSize/Math.pow(1024,pow)));
    }
}
