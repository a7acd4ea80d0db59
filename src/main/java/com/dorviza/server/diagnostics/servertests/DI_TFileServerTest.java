package com.dorviza.server.diagnostics.servertests;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.dorviza.server.diagnostics.DI_IResult;
import com.dorviza.server.diagnostics.DI_ITest;
import com.dorviza.server.diagnostics.DI_ITestSuite;
import com.dorviza.server.diagnostics.DI_TLocalizedString;
import com.dorviza.server.diagnostics.DI_TResultBuilder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks that the host of a file container answers on the SMB port, and warns when the container
 * name ends in a numeric IPv4 address.
 */
public class DI_TFileServerTest extends DI_TNetworkTest {

    /** The name of the file container */
    private String iContainerName;
    /** The file spec of the file container */
    private BG_TURL iFileSpec;

    private int SMB_PORT = 445;

    /**
     * Constructs a new file server test.
     * @param testSuite the test suite that runs this test.
     * @param parentId the identifier of the parent test.
     * @param containerName the name of the file container.
     * @param fileSpec the file specification of the container.
     */
    public DI_TFileServerTest(final DI_ITestSuite testSuite, final String parentId, final String containerName, final BG_TURL fileSpec) {
        super("FileServer-" + containerName, new DI_TLocalizedString("servertests.name.FILESERVER", containerName), new DI_TLocalizedString("servertests.desc.FILESERVER", containerName), testSuite, new DI_ITest[] {}, parentId);
        iContainerName = containerName;
        iFileSpec = fileSpec;
    }

    /**
     * Executes the file server test and returns the result.
     * @return the test result to report to the caller.
     */
    @Override
    public DI_IResult execute() {
        DI_TResultBuilder resultBuilder = new DI_TResultBuilder();

        resultBuilder.setStatus(DI_IResult.Status.OK);
        // Status starts at OK so that only the connection check can set ERROR.
        testConnection(iFileSpec.GetHost(), SMB_PORT, resultBuilder);

        Pattern numericalHostPattern = Pattern.compile(".*@\\d+\\.\\d+\\.\\d+\\.\\d+");
        Matcher numericalHostMatcher = numericalHostPattern.matcher(iContainerName);

        if (numericalHostMatcher.matches() && resultBuilder.getStatus() != DI_IResult.Status.ERROR) {
            // An ERROR from the connection check is kept, so a failed connection to a
            // numeric address is still reported as a failure.
            resultBuilder.setStatus(DI_IResult.Status.WARNING);
            resultBuilder.setDetails(new DI_TLocalizedString("servertests.fileserver_numerical_address", iContainerName));
        }

        // With WARNING, the details set above are kept.
        if (resultBuilder.getStatus() == DI_IResult.Status.ERROR) {
            resultBuilder.setDetails(new DI_TLocalizedString("servertests.fileserver_connect_failed", iContainerName, iFileSpec.toString2()));
        }
        else if (resultBuilder.getStatus() == DI_IResult.Status.OK) {
            resultBuilder.setDetails(new DI_TLocalizedString("servertests.fileserver_connect_ok", iContainerName));
        }

        return resultBuilder.toResult();
    }
}
