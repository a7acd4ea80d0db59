/*
 * Checks that a host name resolves and accepts a TCP connection, and writes the outcome into a
 * result builder that the caller passes in. Subclasses store the host they test through the
 * constructor and read it with getHost. They call testConnection with their own builder, usually
 * after their own checks have already set a status. testConnection never replaces an ERROR status
 * that is already in the builder. Its return value tells the caller whether it has already written
 * a failure.
 */
package com.dorviza.server.diagnostics.servertests;

import com.dorviza.server.diagnostics.DI_IResult;
import com.dorviza.server.diagnostics.DI_ITest;
import com.dorviza.server.diagnostics.DI_ITestSuite;
import com.dorviza.server.diagnostics.DI_TAbstractTest;
import com.dorviza.server.diagnostics.DI_TLocalizedString;
import com.dorviza.server.diagnostics.DI_TResultBuilder;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

public abstract class DI_TNetworkTest extends DI_TAbstractTest {
    private String iHost;
	/**
	 * Timeout in milliseconds for the socket connect below; the suite and the satellite test also
	 * pass this value as the connect timeout of their middleware clients.
	 */
	protected static final int CONNECT_TIMEOUT = 10000;

    /**
     * Konstruktor.
     *
     * @param Name Name des Tests
     * @param Title Titel des Tests
     * @param Description Beschreibung des Tests
     * @param Suite Die TestSuite, zu der dieser Test gehört
     * @param Tests Untergeordnete Tests
     * @param Host Der zu testende Host
     */
    public DI_TNetworkTest(String Name, DI_TLocalizedString Title,
        DI_TLocalizedString Description, DI_ITestSuite Suite, DI_ITest[]
        Tests, String Host) {
        super(Name, Title, Description, Suite, Tests);
        iHost = Host;
    }

    /**
     * Get the host.
     *
     * @return The host value.
     */
    public String getHost() {
        return iHost;
    }

	/**
	 * Returns true when it stopped early after writing a failure: the host did not resolve, it has
	 * no IPv4 address, or the connect threw. Returns false when the host resolved to an IPv4
	 * address and the connect returned; warnings about several IPv4 addresses or a differing name
	 * may still be in aResult.
	 */
	protected boolean testConnection(String aHost, int aPort, DI_TResultBuilder aResult ) {
		InetAddress[] addresses = null;
        try { 
			addresses = InetAddress.getAllByName(aHost);
        }
        catch (UnknownHostException e) { 
			// A failed lookup leaves addresses null, so the branch below reports it. The exception
			// is stored only if no error is recorded yet, so the first cause is kept.
			if (aResult.getStatus() != DI_IResult.Status.ERROR) 
				aResult.setException(e);
        }


        if ((addresses == null) || (addresses.length < 1)) { 
            aResult.setDetails(new DI_TLocalizedString("servertests.network.address_does_not_resolve", aHost));
            aResult.addMessage("Computer " + aHost + " does not have a public IPv4 address.");
            if (aResult.getStatus() != DI_IResult.Status.ERROR)
                aResult.setStatus(DI_IResult.Status.ERROR);
            return true;
        }
 
        // now check addresses we found ...
        int anyLocal  = 0;
        int loopback  = 0;
        int normal    = 0;
        int ipV4      = 0;
        int ipV6      = 0;
        String addrs = "";
        for (int i = 0; i < addresses.length; i++) { 
			if (addresses[i] instanceof Inet4Address)
				ipV4 += 1;
			if (addresses[i] instanceof Inet6Address)
				ipV6 += 1;
    
			if (addresses[i].isAnyLocalAddress())
                anyLocal += 1;
            if (addresses[i].isLoopbackAddress())
                loopback += 1;

			else
                normal += 1;

			addrs = addrs + " : " + addresses[i].getHostAddress();
        }

        // A host that resolves only to IPv6 addresses is an error whatever the current status is,
        // and the connect is not tried.
        if (ipV4 == 0) {
            // not in DNS ...
            aResult.setStatus(DI_IResult.Status.ERROR);     
            aResult.setDetails(new DI_TLocalizedString("servertests.network.address_does_not_resolve", aHost));
            aResult.addMessage("Computer "+aHost+" does not have a public IPv4 address.");
            return true;
        }

        // Several IPv4 addresses are only informational: OK becomes WARNING_INFO, while an
        // existing warning or error stays as it is.
        if (ipV4 > 1) {
            // convert status msg to warning
            if (aResult.getStatus() == DI_IResult.Status.OK) 
                aResult.setStatus(DI_IResult.Status.WARNING_INFO);
            aResult.setDetails(new DI_TLocalizedString("servertests.network.address_multivalue", aHost, addrs));
            aResult.addMessage("The computer " + aHost + " has multiple IPv4 addresses" + addrs + ".");
        }
  
        // now test if the result of computer name matches what is resolved
        String name = addresses[0].getHostName();
        // Compares the host name of the first resolved address with the name as given, ignoring
        // case.
        if (! name.equalsIgnoreCase(aHost)) {
			// hName keeps the first name for the comparison below; for a dotted host, the name in
			// the report becomes the canonical host name instead.
			String hName = name;
            String hosts = aHost;
            // for qualified names report the canonical host name
            if (hosts.contains(".")) 
                name = addresses[0].getCanonicalHostName();
		
			if (! hName.equalsIgnoreCase(hosts)) {
                // A name mismatch sets WARNING, which also replaces a WARNING_INFO from the step
                // above, but it never replaces an existing ERROR.
                if (aResult.getStatus() != DI_IResult.Status.ERROR) 
                    aResult.setStatus(DI_IResult.Status.WARNING);
                aResult.setDetails(new DI_TLocalizedString("servertests.network.hostname_not_same", hosts,name));    
                aResult.addMessage("The network name of computer ("+hosts+") is different than the configured name ("+name+").");
            }
        }

		
		// now try connect ...
        // set a timeout for connect (10 seconds)
        InetSocketAddress socketAddr = new InetSocketAddress(aHost,aPort);
        // skt stays null if the Socket constructor throws, so finally closes only a socket that
        // exists.
        Socket skt = null;
        try {
			skt = new Socket(); 
			skt.connect(socketAddr, CONNECT_TIMEOUT); 
			
			if (! skt.isConnected()) {
                aResult.setStatus(DI_IResult.Status.ERROR);    
                aResult.setDetails(new DI_TLocalizedString("servertests.network.connect_failed", aHost));
                aResult.addMessage("Connection to computer "+aHost+" failed.");
            }
        }
        catch (Exception e) {
            // Any connect failure, a timeout included, stores the exception. Details and ERROR are
            // set only when no earlier error is present, so earlier details stay; the details
            // report host:port, for example "srv1:8088".
            aResult.setException(e);
			String hosts = aHost + ":" + aPort;
            
            if (aResult.getStatus() != DI_IResult.Status.ERROR) {
                aResult.setDetails(new DI_TLocalizedString("servertests.network.connect_failed", hosts));
                aResult.setStatus(DI_IResult.Status.ERROR);
            }
                
            return true;
        }
        finally {
            // Close failures are ignored so that they cannot change the result of the check.
            if (skt != null)
                try {
                    skt.close();
                }
                catch (Exception e) {
                    // do nothing
                }
        }
		
		return false;



	}


}
