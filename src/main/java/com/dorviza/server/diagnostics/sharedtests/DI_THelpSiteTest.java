package com.dorviza.server.diagnostics.sharedtests;

import com.dorviza.server.diagnostics.DI_IResult;
import com.dorviza.server.diagnostics.DI_ITest;
import com.dorviza.server.diagnostics.DI_ITestSuite;
import com.dorviza.server.diagnostics.DI_TAbstractTest;
import com.dorviza.server.diagnostics.DI_TLocalizedString;
import com.dorviza.server.diagnostics.DI_TResultBuilder;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks that the online help site answers from this computer. Help is the only thing that needs
 * it, so a site that cannot be reached is a warning, not an error. The address is the one the
 * help menus open; the system property "diagnostics.help.url" replaces it.
 */
public class DI_THelpSiteTest extends DI_TAbstractTest {

    /** the site of the help menus (see PL_THelpManager) */
    public static final String DEFAULT_HELP_URL = "https://help.example/";

    private static final int TIMEOUT = 10000;

    private String iHost;

    /**
     * @param testSuite the suite that runs this test
     * @param host      the server the diagnostics are run for; named in the messages
     */
    public DI_THelpSiteTest(DI_ITestSuite testSuite, String host) {
        super("HelpSite",
                new DI_TLocalizedString("sharedtests.name.HELP_SITE"),
                new DI_TLocalizedString("sharedtests.desc.HELP_SITE"),
                testSuite,
                new DI_ITest[] {});
        iHost = host;
    }

    @Override
    public DI_IResult execute() {
        DI_TResultBuilder resultBuilder = new DI_TResultBuilder();
        String address = System.getProperty("diagnostics.help.url", DEFAULT_HELP_URL);

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(address).openConnection();
            connection.setConnectTimeout(TIMEOUT);
            connection.setReadTimeout(TIMEOUT);
            connection.setRequestMethod("HEAD");
            connection.setInstanceFollowRedirects(true);
            int code = connection.getResponseCode();
            resultBuilder.addMessage(address + " answered " + code + " (diagnostics for " + iHost + ").");
            if (code >= 200 && code < 400) {
                resultBuilder.setStatus(DI_IResult.Status.OK);
                resultBuilder.setDetails(new DI_TLocalizedString("sharedtests.helpsite_connect_ok", address));
            }
            else {
                resultBuilder.setStatus(DI_IResult.Status.WARNING);
                resultBuilder.setDetails(new DI_TLocalizedString("sharedtests.helpsite_http_error", address, Integer.toString(code)));
            }
        }
        catch (Exception e) {
            resultBuilder.setStatus(DI_IResult.Status.WARNING);
            resultBuilder.setDetails(new DI_TLocalizedString("sharedtests.helpsite_connect_failed", address));
            resultBuilder.addMessage("Cannot reach " + address + ": " + e);
            resultBuilder.setException(e);
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return resultBuilder.toResult();
    }
}
