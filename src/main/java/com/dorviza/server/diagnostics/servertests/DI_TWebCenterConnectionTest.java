/*
 * Verifies that a named remote approval site configured with the WebCenter method answers HTTP 200
 * at its website address. execute reads the instances tree from the configuration server on the
 * test's host through CFS_TProxy, looks up the instance's Method and Website children, and skips
 * any other method. It then connects with a 10-second connect timeout and, after an SSL handshake
 * failure over HTTPS, retries once using SSLTrustAll's hostname verifier and socket factory. When
 * the connection fails, the inherited testConnection probes the host and port to add diagnostics.
 * The proxy is cancelled in the finally block on every path, including the early skipped return.
 */
package com.dorviza.server.diagnostics.servertests;

import com.ralletor.bg.core.server.bgtypes.BG_TTree;
import com.ralletor.bg.core.server.configserver.CFS_TProxy;
import com.dorviza.server.diagnostics.DI_IResult;
import com.dorviza.server.diagnostics.DI_ITest;
import com.dorviza.server.diagnostics.DI_ITestSuite;
import com.dorviza.server.diagnostics.DI_TLocalizedString;
import com.dorviza.server.diagnostics.DI_TResultBuilder;
import com.dorviza.utl.ssl.SSLTrustAll;

import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

public class DI_TWebCenterConnectionTest extends DI_TNetworkTest {

    /**
     * Configuration-server path of the tree whose children are keyed by instance name.
     */
    private static final String WEBCENTER_INSTANCES = "/Remote Approval Sites/Instances";
    private String iInstanceName;

    /**
     * host is handed to DI_TNetworkTest and read back through getHost in execute.
     */
    public DI_TWebCenterConnectionTest(DI_ITestSuite iParentTestSuite,
                                        String host,
                                        String iInstanceName) {
        super(
            // id
            "WebCenterConnection-" + iInstanceName,
            // name
            new DI_TLocalizedString("servertests.name.WEBCENTER_CONNECTION", iInstanceName),
            // description
            new DI_TLocalizedString("servertests.desc.WEBCENTER_CONNECTION", iInstanceName),
            iParentTestSuite,
            new DI_ITest[] {},
            host);
        this.iInstanceName = iInstanceName;
    }

    @Override
    public DI_IResult execute() {
        DI_TResultBuilder resultBuilder = new DI_TResultBuilder();
        // Starting at OK lets the final check know whether any step downgraded the status.
        resultBuilder.setStatus(DI_IResult.Status.OK);

        CFS_TProxy configProxy = null;
        try {
            configProxy = new CFS_TProxy(getHost());
            // Any failure in this lookup, including a ClassCastException from the casts, reaches
            // the outer catch and yields "webcenter_test_failed".
            BG_TTree instancesTree = (BG_TTree) configProxy.Get(WEBCENTER_INSTANCES);
            BG_TTree instanceTree = instancesTree.GetChild(iInstanceName);

            Object method = instanceTree.GetChild("Method").GetData();
            // Comparing from the literal side means a null Method value does not throw here.
            if (!"WebCenter".equals(method)) {
                resultBuilder.setStatus(DI_IResult.Status.SKIPPED);
                resultBuilder.addMessage("Method " + instanceTree.GetChild("Method").GetData().toString() + " of WebCenter Site " + iInstanceName + " is not supported.");
                // Returning early still runs the finally block, so the proxy connection is
                // cancelled.
                return resultBuilder.toResult();
            }
            String webcenterAddress = (String) instanceTree.GetChild("Website").GetData();
            URL url = new URL(webcenterAddress);
            try {
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                // 10000 ms = 10 seconds for establishing the connection.
                connection.setConnectTimeout(10000);
                int responseCode = 0;
                try {
                    responseCode = connection.getResponseCode();
                }
                catch (Exception e) {
                    resultBuilder.addMessage("Caught exception " + e.toString());
                    // Only a handshake failure on an HTTPS connection is retried; every other
                    // exception is rethrown to the inner catch below.
                    if ((e instanceof SSLHandshakeException) && connection instanceof HttpsURLConnection) {
                        resultBuilder.addMessage("WebCenter Site may be using an invalid (or self-signed) SSL certificate!");
                        resultBuilder.addMessage("Re-trying with ignored SSL certificates using com.dorviza.utl.ssl.SSLTrustAll");
                        // A fresh connection is opened because the verifier and socket factory
                        // must be set before connecting.
                        connection = (HttpURLConnection) url.openConnection();
                        connection.setConnectTimeout(10000);
                        ((HttpsURLConnection) connection).setHostnameVerifier(SSLTrustAll.getHostnameVerifier());
                        ((HttpsURLConnection) connection).setSSLSocketFactory(SSLTrustAll.getSSLSocketFactory());
                        // If the retry also fails, its exception goes to the inner catch.
                        responseCode = connection.getResponseCode();
                    }
                    else {
                        throw e;
                    }
                }
                // Any code other than 200 counts as an error, for example a 302 redirect or a 401.
                if (responseCode != HttpURLConnection.HTTP_OK) {
                    if (resultBuilder.getStatus() != DI_IResult.Status.ERROR) {
                        resultBuilder.setStatus(DI_IResult.Status.ERROR);
                        resultBuilder.setDetails(new DI_TLocalizedString(
                            "servertests.webcenter_returned_error",
                            iInstanceName,
                            url.toString(),
                            responseCode));
                    }
                }
            }
            catch (Exception e) {
                resultBuilder.setStatus(DI_IResult.Status.ERROR);
                resultBuilder.setException(e);
                resultBuilder.setDetails(new DI_TLocalizedString("servertests.webcenter_connect_failed", iInstanceName, url.toString()));

                String host = url.getHost();
                int port = url.getPort();
                // getPort returns -1 when the URL names no port, so the scheme default is used: 80
                // for http, 443 for https.
                if (port < 0) {
                    port = url.getDefaultPort();
                }
                // The port probe only adds information; the status is already ERROR. When it
                // reports false, the original exception is set again and a plain message is added.
                if (!testConnection(host, port, resultBuilder)) {
                    resultBuilder.setException(e);
                    resultBuilder.addMessage("Connection to WebCenter Site " + url.toString() + " failed.");
                }
            }

            // Success details are added only when no branch set SKIPPED or ERROR.
            if (resultBuilder.getStatus() == DI_IResult.Status.OK) {
                resultBuilder.setDetails(new DI_TLocalizedString("servertests.webcenter_connect_ok", iInstanceName));
            }
        }
        catch (Exception e) {
            resultBuilder.setStatus(DI_IResult.Status.ERROR);
            resultBuilder.setException(e);
            resultBuilder.setDetails(new DI_TLocalizedString("servertests.webcenter_test_failed", iInstanceName));
        }
        finally {
            // configProxy stays null if the CFS_TProxy constructor threw, so there is nothing to
            // cancel then.
            if (configProxy != null) {
                configProxy.CancelConnection();
            }
        }

        return resultBuilder.toResult();
    }
}
