package com.dorviza.utl.http;

import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.log4j.Logger;

/**
 * a simple poster factory. if a token provider is set, the token it returns for
 * the destination is added as a request header.
 */
public class H_TPosterFactory
{
    private static Logger sLogger = Logger.getLogger(H_TPosterFactory.class);
    private H_ITokenProvider iTokenProvider;

    /**
     * set the token provider
     *
     * @param tp the provider, may be null
     */
    public void setTokenProvider(H_ITokenProvider tp)
    {
        iTokenProvider = tp;
    }

    /**
     * create the poster for the url
     *
     * @param destination the http destination
     * @return the new poster
     */
    public H_TPoster createPoster(URL destination)
    {
        return createPoster(destination,false);
    }

    /**
     * create the poster for the url
     *
     * @param destination the http destination
     * @param echoResponse true if the response must be echoed to sysout
     * @return the new poster
     */
    public H_TPoster createPoster(URL destination,boolean echoResponse)
    {
        H_TPoster hp = new H_TPoster(destination,echoResponse);
        hp.setConnectionConfigurator(new TConnCfg(iTokenProvider,destination));
        return hp;
    }

    /**
     * configure the connection prior to connecting by adding the header
     * looked up from the token provider for the destination
     */
    private static class TConnCfg extends H_TPoster.TConnectionConfigurator
    {
        private H_ITokenProvider iTokenProvider;
        private URL iDestination;

        TConnCfg(H_ITokenProvider tp,URL dest)
        {
            iTokenProvider = tp;
            iDestination = dest;
        }

        @Override
        public void beforeConnecting(HttpURLConnection u)
        {
            if (iTokenProvider == null)
            {
                return;
            }
            boolean debug = sLogger.isDebugEnabled();

            String[] token = iTokenProvider.lookupToken(iDestination.toString());
            if (token != null)
            {
                u.setRequestProperty(token[0],token[1]);
                if (debug)
                {
                    sLogger.info("added a value for header <" + token[0] + "> on opening the connection to " + iDestination);
                }
            }
            else
            {
                if (debug)
                {
                    sLogger.info("no header added on opening the connection to " + iDestination);
                }
            }
        }
    }
}
