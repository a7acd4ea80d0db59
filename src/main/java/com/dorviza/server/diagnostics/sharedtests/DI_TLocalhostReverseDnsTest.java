/*
 * Resolves "localhost" forward and stops with ERROR when it does not resolve or when any result is
 * not a loopback address. Otherwise it looks up each IPv4 result in reverse and lowers the status
 * to WARNING when the name that comes back is neither "localhost" nor "localhost." followed by
 * more. The messages record every forward address and every reverse name, so the result shows what
 * was actually seen.
 */
package com.dorviza.server.diagnostics.sharedtests;

import com.dorviza.server.diagnostics.DI_IResult;
import com.dorviza.server.diagnostics.DI_ITest;
import com.dorviza.server.diagnostics.DI_ITestSuite;
import com.dorviza.server.diagnostics.DI_TAbstractTest;
import com.dorviza.server.diagnostics.DI_TLocalizedString;
import com.dorviza.server.diagnostics.DI_TResultBuilder;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Checks that the name "localhost" resolves to loopback addresses only, and that the IPv4 loopback
 * addresses resolve back to "localhost" (or "localhost.&lt;domain&gt;"). Servers and clients on one
 * machine talk through this name; a hosts file that maps it elsewhere breaks them.
 */
public class DI_TLocalhostReverseDnsTest extends DI_TAbstractTest {

    private static final String LOCALHOST = "localhost";

    public DI_TLocalhostReverseDnsTest(DI_ITestSuite testSuite) {
        super("LocalhostReverseDns",
                new DI_TLocalizedString("sharedtests.name.LOCALHOST_REVERSE_DNS"),
                new DI_TLocalizedString("sharedtests.desc.LOCALHOST_REVERSE_DNS"),
                testSuite,
                new DI_ITest[] {});
    }

    @Override
    public DI_IResult execute() {
        DI_TResultBuilder resultBuilder = new DI_TResultBuilder();

        InetAddress[] addresses;
        try {
            // getAllByName returns every address the name maps to, IPv4 and IPv6 alike.
            addresses = InetAddress.getAllByName(LOCALHOST);
        }
        catch (UnknownHostException e) {
            resultBuilder.setStatus(DI_IResult.Status.ERROR);
            resultBuilder.setDetails(new DI_TLocalizedString("sharedtests.localhost_does_not_resolve"));
            resultBuilder.setException(e);
            return resultBuilder.toResult();
        }

        StringBuilder all = new StringBuilder();
        StringBuilder notLoopback = new StringBuilder();
        for (InetAddress address : addresses) {
            all.append(all.length() > 0 ? ", " : "").append(address.getHostAddress());
            if (!address.isLoopbackAddress()) {
                notLoopback.append(notLoopback.length() > 0 ? ", " : "").append(address.getHostAddress());
            }
        }
        resultBuilder.addMessage("localhost resolves to " + all + ".");

        // A single non-loopback address is enough for ERROR, and the reverse checks are skipped
        // then.
        if (notLoopback.length() > 0) {
            resultBuilder.setStatus(DI_IResult.Status.ERROR);
            resultBuilder.setDetails(new DI_TLocalizedString("sharedtests.localhost_not_loopback", notLoopback.toString()));
            return resultBuilder.toResult();
        }

        // OK is set before the reverse loop so that the loop only has to lower it; each mismatch
        // calls setDetails again with its own address.
        resultBuilder.setStatus(DI_IResult.Status.OK);
        resultBuilder.setDetails(new DI_TLocalizedString("sharedtests.localhost_reverse_dns_ok", all.toString()));
        for (InetAddress address : addresses) {
            // IPv6 results are left out of the reverse check.
            if (!(address instanceof Inet4Address)) {
                continue;
            }
            // a fresh object, so the name is looked up instead of taken from the forward lookup
            String name;
            try {
                name = InetAddress.getByAddress(address.getAddress()).getCanonicalHostName();
            }
            catch (UnknownHostException e) {
                // When the lookup throws, the numeric address stands in for the name; it never
                // matches "localhost", so it counts as a mismatch.
                name = address.getHostAddress();
            }
            resultBuilder.addMessage(address.getHostAddress() + " resolves back to " + name + ".");
            String lower = name.toLowerCase();
            if (!lower.equals(LOCALHOST) && !lower.startsWith(LOCALHOST + ".")) {
                resultBuilder.setStatus(DI_IResult.Status.WARNING);
                resultBuilder.setDetails(new DI_TLocalizedString("sharedtests.localhost_reverse_dns_mismatch", address.getHostAddress(), name));
            }
        }
        return resultBuilder.toResult();
    }
}
