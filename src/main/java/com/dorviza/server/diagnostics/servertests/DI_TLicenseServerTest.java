/*
 * Works out the license server address: by default the test's host on port 27000, or the port@host
 * pair from LM_LICENSE_FILE. It then hands that address to testConnection along with the result
 * builder, with the success message already set.
 */
package com.dorviza.server.diagnostics.servertests;

import com.dorviza.server.diagnostics.DI_IResult;
import com.dorviza.server.diagnostics.DI_ITest;
import com.dorviza.server.diagnostics.DI_ITestSuite;
import com.dorviza.server.diagnostics.DI_TLocalizedString;
import com.dorviza.server.diagnostics.DI_TResultBuilder;

/**
 * Checks if a license server is configured and running.
 * If environment variable "LM_LICENSE_FILE" is defined without a "port@host"
 * value, a license file is used and the test is skipped.
 */
public class DI_TLicenseServerTest extends DI_TNetworkTest {
	/**
	 * Registers under the id "LicenseServer" with no dependencies; serverName is passed on to the
	 * superclass.
	 */
	public DI_TLicenseServerTest(DI_ITestSuite testSuite, String serverName) {
		super(
				"LicenseServer",
				new DI_TLocalizedString("servertests.name.LICENSE_SERVER"),
				new DI_TLocalizedString("servertests.desc.LICENSE_SERVER"),
				testSuite,
				new DI_ITest[] {},
				serverName);
	}

	/** @see DI_ITest#execute() */
	public DI_IResult execute() {
		DI_TResultBuilder resultBuilder = new DI_TResultBuilder();
		// Status starts as OK; the catch block below turns it into ERROR.
		resultBuilder.setStatus(DI_IResult.Status.OK);

		String licenseServerName = getHost();
		int licenseServerPort = 27000;

		try {
			String value = System.getenv("LM_LICENSE_FILE");
			if (value != null) {
				if (!value.contains("@")) {
					resultBuilder.setStatus(DI_IResult.Status.SKIPPED);
					resultBuilder.setDetails(new DI_TLocalizedString("servertests.licenseserver_using_license_file", value));
					return (resultBuilder.toResult());
				}
				// For "27010@host1" the host is the second token and the port is 27010; a
				// non-numeric port keeps 27000.
				String tokens[] = value.split("@");
				licenseServerName = tokens[1];
				try {
					licenseServerPort = Integer.parseInt(tokens[0]);
				} catch (NumberFormatException nfe) {
					// Keep default port '27000'
				}
			}
			// The success message is set before connecting; testConnection receives the builder
			// for the attempt.
			resultBuilder.setDetails(
					new DI_TLocalizedString("servertests.licenseserver_connect_ok", licenseServerName + ':' + licenseServerPort));
			testConnection(licenseServerName, licenseServerPort, resultBuilder);
		} catch (Exception e) {
			// Any exception, including a value with nothing after "@" that leaves no second token,
			// marks ERROR and attaches the exception.
			System.out.println(e.toString());
			resultBuilder.setStatus(DI_IResult.Status.ERROR);
			resultBuilder.setException(e);
		}

		return (resultBuilder.toResult());
	}
}
