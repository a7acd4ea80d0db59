/*
 * Checks that the server's connection to a named cloud location is healthy by querying a service
 * through an RPC client opened on the test host. If the service reports that location as its own,
 * the returned secure, configured and connected flags are checked in that order, and the first one
 * that is false sets the error. For any other location the test instead looks up the location's
 * last heartbeat and fails when none is recorded or it is older than a configurable number of
 * minutes. Any exception becomes an error with the exception attached, and a created client is
 * cancelled whatever the outcome.
 */
package com.dorviza.server.diagnostics.servertests;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.dorviza.server.diagnostics.DI_IResult;
import com.dorviza.server.diagnostics.DI_ITest;
import com.dorviza.server.diagnostics.DI_ITestSuite;
import com.dorviza.server.diagnostics.DI_TLocalizedString;
import com.dorviza.server.diagnostics.DI_TResultBuilder;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;

public class DI_TEskoCloudConnectionTest extends DI_TNetworkTest {

    /** The name of the location */
    private String iLocation;

    /**
     * Constructs a new Esko Cloud Connection test.
     * @param testSuite the test suite that runs this test.
     * @param parentId the identifier of the parent test.
     * @param eskoCloudLocation the eskocloud location
     */
    public DI_TEskoCloudConnectionTest(final DI_ITestSuite testSuite, final String parentId, final String eskoCloudLocation) {
        super("EskoCloudConnection-" + eskoCloudLocation, new DI_TLocalizedString("servertests.name.ESKOCLOUD_CONNECTION", eskoCloudLocation), new DI_TLocalizedString("servertests.desc.ESKOCLOUD_CONNECTION", eskoCloudLocation), testSuite, new DI_ITest[] {}, parentId);
        iLocation = eskoCloudLocation;
    }

    /**
     * Executes the Esko Cloud connection test and returns the result.
     * @return the test result to report to the caller.
     */
    @Override
    public DI_IResult execute() {
        DI_TResultBuilder resultBuilder = new DI_TResultBuilder();
        resultBuilder.setStatus(DI_IResult.Status.OK);

        BGM_TClient client = null;
        try {
            client = new BGM_TClient(getHost(), "CloudMapper");
            String realLocation = null;
            // A null reply leaves realLocation null, which the equalsIgnoreCase test below treats
            // as a mismatch, so the heartbeat branch runs and cloudInfo is never dereferenced
            // while null.
            Hashtable<?, ?> cloudInfo = (Hashtable<?, ?>)client.RPC(30000, "fi");
            if (cloudInfo != null) {
                realLocation = (String)cloudInfo.get("Location");
            }

            // Location names are compared case-insensitively; a null iLocation throws here and is
            // reported through the catch as a failed test.
            if (iLocation.equalsIgnoreCase(realLocation)) {
                // A missing flag gives null, which is not Boolean.FALSE and so passes; the ERROR
                // guards keep the details of the first failing check.
                Boolean secure = (Boolean)cloudInfo.get("secure");
                if (Boolean.FALSE.equals(secure) && (resultBuilder.getStatus() != DI_IResult.Status.ERROR)) {
                    resultBuilder.setStatus(DI_IResult.Status.ERROR);
                    resultBuilder.setDetails(new DI_TLocalizedString("servertests.eskocloud_not_secure"));
                }
                Boolean configured = (Boolean)cloudInfo.get("configured");
                if (Boolean.FALSE.equals(configured) && (resultBuilder.getStatus() != DI_IResult.Status.ERROR)) {
                    resultBuilder.setStatus(DI_IResult.Status.ERROR);
                    resultBuilder.setDetails(new DI_TLocalizedString("servertests.eskocloud_not_configured", iLocation));
                }
                Boolean connected = (Boolean)cloudInfo.get("connected");
                if (Boolean.FALSE.equals(connected) && (resultBuilder.getStatus() != DI_IResult.Status.ERROR)) {
                    resultBuilder.setStatus(DI_IResult.Status.ERROR);
                    resultBuilder.setDetails(new DI_TLocalizedString("servertests.eskocloud_offline", iLocation));
                }
                if (resultBuilder.getStatus() == DI_IResult.Status.OK) {
                    resultBuilder.setDetails(new DI_TLocalizedString("servertests.eskocloud_connect_ok", iLocation));
                }
            }
            else {
                // Check the last heartbeat of the location instead
                Hashtable<?, ?> cloudHeartbeats = (Hashtable<?, ?>)client.RPC(10000, "frhbs");
                // The system property st.ecconn.hb.freq gives the allowed age in minutes as a
                // negative offset, default -20: at 10:00 the limit is 09:40, so a heartbeat at
                // 09:35 is offline and one at 09:45 passes.
                int heartbeatInterval = Integer.getInteger("st.ecconn.hb.freq", -20);
                Calendar timeLimit = Calendar.getInstance();
                timeLimit.add(Calendar.MINUTE, heartbeatInterval); // heartbeatInterval is negative
                Date oldestHeartbeatAllowed = timeLimit.getTime();

                Date lastHeartbeat = null;
                if (cloudHeartbeats != null) {
                    lastHeartbeat = (Date)cloudHeartbeats.get(iLocation);
                }

                // A location with no recorded heartbeat, including when the RPC returned null, is
                // reported as a failed test rather than as offline.
                if (lastHeartbeat == null) {
                    if (resultBuilder.getStatus() != DI_IResult.Status.ERROR) {
                        resultBuilder.setStatus(DI_IResult.Status.ERROR);
                        resultBuilder.setDetails(new DI_TLocalizedString("servertests.eskocloud_test_failed", iLocation));
                    }
                }
                else if (lastHeartbeat.before(oldestHeartbeatAllowed) && (resultBuilder.getStatus() != DI_IResult.Status.ERROR)) {
                    resultBuilder.setStatus(DI_IResult.Status.ERROR);
                    resultBuilder.setDetails(new DI_TLocalizedString("servertests.eskocloud_offline", iLocation));
                }
                if (resultBuilder.getStatus() == DI_IResult.Status.OK) {
                    resultBuilder.setDetails(new DI_TLocalizedString("servertests.eskocloud_connect_ok", iLocation));
                }
            }
        }
        catch (Exception e) {
            resultBuilder.setStatus(DI_IResult.Status.ERROR);
            resultBuilder.setException(e);
            resultBuilder.setDetails(new DI_TLocalizedString("servertests.eskocloud_test_failed", iLocation));
        }
        finally {
            if (client != null) {
                client.CancelConnection();
            }
        }
        return resultBuilder.toResult();
    }

}
