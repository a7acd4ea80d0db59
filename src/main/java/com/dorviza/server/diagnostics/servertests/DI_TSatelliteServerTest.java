/*
 * Checks one satellite server by asking the middleware on its port 8088 whether it is ready. If
 * talking to it throws, the test falls back to the inherited DNS and socket check to find the
 * cause. A satellite that is not ready is an ERROR when it is enabled and a WARNING when it is
 * disabled.
 */
package com.dorviza.server.diagnostics.servertests;

import com.ralletor.bg.core.server.bgmware.BGM_TClient;
import com.ralletor.bg.core.server.bgmware.BGM_TProxy;
import com.dorviza.server.diagnostics.DI_IResult;
import com.dorviza.server.diagnostics.DI_ITest;
import com.dorviza.server.diagnostics.DI_ITestSuite;
import com.dorviza.server.diagnostics.DI_TLocalizedString;
import com.dorviza.server.diagnostics.DI_TResultBuilder;

public class DI_TSatelliteServerTest extends DI_TNetworkTest {
	private String iSatelliteHost;
	private boolean iEnabled;
	
	/**
	 * Konstruktor.
	 * 
	 * @param Suite
	 *            Die TestSuite, zu der dieser Test gehört
	 * @param Host
	 *            Der Hauptserver
	 * @param SatelliteHost
	 *            Der zu testende Assistenzserver
	 * @param enabled
	 *            Ob der Assistenzserver aktiviert ist
	 */
	public DI_TSatelliteServerTest(DI_ITestSuite Suite, String Host,
			String SatelliteHost, boolean enabled) {
		// The main server is passed on as the inherited host, while the satellite under test is
		// kept in its own field; the test has no child tests.
		super("SatelliteServer-" + SatelliteHost, new DI_TLocalizedString(
				"servertests.name.SATELLITE_SERVER", SatelliteHost),
				new DI_TLocalizedString(
						"servertests.desc.SATELLITE_SERVER", SatelliteHost),
				Suite, new DI_ITest[0], Host);
		iSatelliteHost = SatelliteHost;
		iEnabled = enabled;
	}

	/**
	 * Führt den Test durch ...
	 * 
	 * @return Das Ergebnis des Tests
	 */
	public DI_IResult execute() {
        DI_TResultBuilder result = new DI_TResultBuilder();
        result.setStatus(DI_IResult.Status.OK);
		try {
			BGM_TClient client;
            BGM_TProxy proxy = null;
			try {
				client = new BGM_TClient(iSatelliteHost, 8088);
				// 10 seconds
				client.SetConnectTimeOut(DI_TNetworkTest.CONNECT_TIMEOUT);

                proxy = new BGM_TProxy(client);
		    	if (!proxy.IsBGMDReady()) {
                    result.addMessage("Assistant server " + iSatelliteHost + " is not available.");
                    
                    if (iEnabled) {
                        if (result.getStatus() != DI_IResult.Status.ERROR) {
                            result.setStatus(DI_IResult.Status.ERROR);
                        }
                    }
                    else {
                        if (result.getStatus() == DI_IResult.Status.OK) {
                            result.setStatus(DI_IResult.Status.WARNING);
                        }
                    }
                }
		    }
			catch (Exception e) {
				System.out.println(e.toString());
				// A false return means the satellite resolved and accepted a TCP connection. A
				// warning left by that check then gets the connect-failed details, while an OK
				// status reaches the connect-ok details below. On a true return, the check's own
				// failure details stay.
				if (!testConnection(iSatelliteHost,8088,result)) {
			        if (result.getStatus() != DI_IResult.Status.OK) {
						result.setDetails(new DI_TLocalizedString("servertests.satellite_connect_failed", iSatelliteHost));
					}
				}
			}
            finally {
                if (proxy != null) proxy.CancelConnection();
            }
            
		    // The status is still OK here only when the satellite was ready or the fallback check
		    // found nothing.
		    if (result.getStatus() == DI_IResult.Status.OK) {
			    result.setDetails(new DI_TLocalizedString("servertests.satellite_connect_ok", iSatelliteHost));
		    }
        }
		catch (Exception e) {
			System.out.println(e.toString());
            // Reached by exceptions that escape the inner block, such as one from
            // CancelConnection; the whole test is then reported as failed.
            result.setStatus(DI_IResult.Status.ERROR);
			result.setDetails(new DI_TLocalizedString("servertests.satellite_test_failed", iSatelliteHost));
            result.setException(e);
		}
		
        return result.toResult();    
	}
}
