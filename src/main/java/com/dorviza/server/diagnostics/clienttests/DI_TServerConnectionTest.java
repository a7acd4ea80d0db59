/*
 * Runs the inherited testConnection on the host at port 8088, then asks the BGM daemon there
 * whether it is ready. A true return from testConnection, a false readiness answer or any
 * exception ends the run early, the latter two with status ERROR. The proxy's connection is
 * cancelled whenever a proxy was made, and the success details are set only if the status is still
 * OK.
 */
package com.dorviza.server.diagnostics.clienttests;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.dorviza.server.diagnostics.DI_IResult;
import com.dorviza.server.diagnostics.DI_ITest;
import com.dorviza.server.diagnostics.DI_ITestSuite;
import com.dorviza.server.diagnostics.DI_TLocalizedString;
import com.dorviza.server.diagnostics.DI_TResultBuilder;
import com.dorviza.server.diagnostics.servertests.DI_TNetworkTest;

/**
 * Checks from the client that the server's name resolves well, that its BGM daemon port (8088)
 * accepts a connection, and that the daemon answers.
 */
public class DI_TServerConnectionTest extends DI_TNetworkTest {

    /** the port of the BGM daemon, where every client starts */
    private static final int BGMD_PORT = 8088;

    public DI_TServerConnectionTest(DI_ITestSuite testSuite, String host) {
        // The empty dependency array means the test has no prerequisites; the host goes to the
        // superclass and is read back through getHost.
        super("ServerConnection",
                new DI_TLocalizedString("clienttests.name.SERVER_CONNECTION", host),
                new DI_TLocalizedString("clienttests.desc.SERVER_CONNECTION", host),
                testSuite,
                new DI_ITest[] {},
                host);
    }

    @Override
    public DI_IResult execute() {
        DI_TResultBuilder resultBuilder = new DI_TResultBuilder();
        // Starting at OK lets testConnection lower the status to a warning, which the check before
        // the final details reads.
        resultBuilder.setStatus(DI_IResult.Status.OK);

        // testConnection sets its own details when it stops early
        if (testConnection(getHost(), BGMD_PORT, resultBuilder)) {
            resultBuilder.setDetails(new DI_TLocalizedString("clienttests.server_connect_failed", getHost() + ":" + BGMD_PORT));
            return resultBuilder.toResult();
        }

        // Declared outside the try so the finally can reach it; it stays null if the client cannot
        // be built, leaving nothing to cancel.
        BGM_TProxy proxy = null;
        try {
            BGM_TClient client = new BGM_TClient(getHost(), BGMD_PORT);
            client.SetConnectTimeOut(CONNECT_TIMEOUT);
            proxy = new BGM_TProxy(client);
            if (!proxy.IsBGMDReady()) {
                resultBuilder.setStatus(DI_IResult.Status.ERROR);
                resultBuilder.setDetails(new DI_TLocalizedString("clienttests.server_not_ready", getHost()));
                resultBuilder.addMessage("The BGM daemon of " + getHost() + " is not ready.");
                return resultBuilder.toResult();
            }
        }
        catch (Exception e) {
            resultBuilder.setStatus(DI_IResult.Status.ERROR);
            resultBuilder.setDetails(new DI_TLocalizedString("clienttests.server_not_ready", getHost()));
            // The exception is kept in the result, but unlike the not-ready branch no message is
            // added.
            resultBuilder.setException(e);
            return resultBuilder.toResult();
        }
        finally {
            if (proxy != null) {
                // This also runs after the return inside the try, so the connection is released on
                // every path once a proxy exists.
                proxy.CancelConnection();
            }
        }

        // a name warning from testConnection keeps its details
        if (resultBuilder.getStatus() == DI_IResult.Status.OK) {
            resultBuilder.setDetails(new DI_TLocalizedString("clienttests.server_connect_ok", getHost()));
        }
        return resultBuilder.toResult();
    }
}
