/*
 * Builds the helpers the SWFT ticket handler uses. Each MakeSWFTPPHelper call creates a new
 * SWFT_TTicketHandler from this factory, an XML parser and a proxy provider. The proxy provider is
 * created once on first use and shared after that. It asks the wrapped PL_TProxyProvider for a
 * ticket or job proxy on every borrow. Both getters synchronise on the factory.
 */
package com.ralletor.bg.core.server.ui.tgf;

import com.ralletor.bg.core.server.elm.job.J_TProxy;
import com.ralletor.bg.core.server.ticket.AT_ISWFTPPHelper;
import com.ralletor.bg.core.server.ticket.AT_ISWFTPPHelperFactory;
import com.ralletor.bg.core.server.ticket.AT_TProxy;
import com.ralletor.bg.core.server.ui.pilot2.fw.PL_TProxyProvider;
import com.dorviza.wf.swft.ticket.SWFT_ITicketProxyProvider;
import com.dorviza.wf.swft.ticket.SWFT_TTicketHandler;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

public class TGFS_TSWFTHelperFactory implements AT_ISWFTPPHelperFactory {

    private final PL_TProxyProvider iProxyProvider;
    private SWFT_ITicketProxyProvider iSWFTTicketProxyProvider = null;

    /**
     * Holds the parser built by the most recent getXMLParser call.
     */
    private DocumentBuilder iXMLParser = null;

    public TGFS_TSWFTHelperFactory(PL_TProxyProvider aProvider) {
        iProxyProvider = aProvider;
    }

    private synchronized SWFT_ITicketProxyProvider getProxyProvider() {
        // Creation happens under the factory's lock, so concurrent first calls still produce a
        // single provider.
        if(iSWFTTicketProxyProvider== null) {
            iSWFTTicketProxyProvider = new SWFTTicketProxyProvider(iProxyProvider);
        }
        return iSWFTTicketProxyProvider;
    }

    /**
     * Builds a new non-validating, namespace-aware parser on every call. If any step throws, the
     * stack trace is printed and the parser from an earlier call is returned, or null if none was
     * ever built.
     */
    private synchronized DocumentBuilder getXMLParser() {
        try {
            DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
            documentBuilderFactory.setValidating(false);
            documentBuilderFactory.setNamespaceAware(true);
            // do not resolve external entities or DTDs
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            iXMLParser = documentBuilderFactory.newDocumentBuilder();
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
        return iXMLParser;
    }

    // @formatter:off
    // ----------------------------------------------------------------------------
    // override AT_ISWFTPPHelperFactory
    // ----------------------------------------------------------------------------
    // @formatter:on

    @Override
    public AT_ISWFTPPHelper MakeSWFTPPHelper() throws Exception {
        // getXMLParser never throws, so a failed parser build reaches the handler as null or as an
        // earlier parser.
        return new SWFT_TTicketHandler(this, getXMLParser(), getProxyProvider());
    }
    
    
    private static class SWFTTicketProxyProvider implements SWFT_ITicketProxyProvider{
        private final PL_TProxyProvider iProxyProvider;

        private SWFTTicketProxyProvider(PL_TProxyProvider aProvider) {
            iProxyProvider = aProvider;
        }

        private AT_TProxy getTicketProxy() throws Exception {
            return iProxyProvider.getResource(AT_TProxy.class);
        }

        private J_TProxy getJobProxy() throws Exception {
            return iProxyProvider.getResource(J_TProxy.class);
        }
        

        // @formatter:off
        // ----------------------------------------------------------------------------
        // override SWFT_ITicketProxyProvider
        // ----------------------------------------------------------------------------
        // @formatter:on        

        @Override
        public AT_TProxy BorrowATProxy() {
            try {
                return getTicketProxy();
            } catch (Throwable e) {
                // The borrow methods declare no checked exceptions, so any failure from the
                // provider is wrapped in a RuntimeException.
                throw new RuntimeException(e);
            }
        }

        @Override
        public J_TProxy BorrowJobProxy() {
            try {
                return getJobProxy();
            } catch (Throwable e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public boolean ReturnATProxy(AT_TProxy aProxy) {
            // Returns false for any proxy and keeps no reference to it.
            return false;
        }

        @Override
        public boolean ReturnJobProxy(J_TProxy aProxy) {
            return false;
        }
    }

}
