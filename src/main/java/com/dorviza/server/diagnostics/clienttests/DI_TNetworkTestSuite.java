package com.dorviza.server.diagnostics.clienttests;

import com.dorviza.server.diagnostics.DI_ITest;
import com.dorviza.server.diagnostics.DI_ITestSuite;
import com.dorviza.server.diagnostics.sharedtests.DI_THelpSiteTest;
import com.dorviza.server.diagnostics.sharedtests.DI_TLocalhostReverseDnsTest;

/**
 * The network checks a client runs (the Pilot's diagnostics dialog): the connection to the
 * server, the local name resolution and the online help site. Call setHost before getTests.
 */
public class DI_TNetworkTestSuite implements DI_ITestSuite {

    private String iHost = "localhost";
    private DI_ITest[] iTests;

    /**
     * The server to check. Tests already made keep the host they were made with.
     */
    public void setHost(String host) {
        if (host != null && !host.equals(iHost)) {
            iHost = host;
            iTests = null;
        }
    }

    public String getName() {
        return "Network";
    }

    public DI_ITest[] getTests() {
        if (iTests == null) {
            DI_TServerConnectionTest server = new DI_TServerConnectionTest(this, iHost);
            server.putClientProperty("category", "General");
            DI_TLocalhostReverseDnsTest localhost = new DI_TLocalhostReverseDnsTest(this);
            localhost.putClientProperty("category", "General");
            DI_THelpSiteTest help = new DI_THelpSiteTest(this, iHost);
            help.putClientProperty("category", "General");
            iTests = new DI_ITest[] { server, localhost, help };
        }
        return iTests;
    }
}
