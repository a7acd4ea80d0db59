package com.dorviza.utl.http;

/**
 * provides a request header for outbound http connections, see H_TPosterFactory
 */
public interface H_ITokenProvider
{
    /**
     * look up the header to add on connecting to a destination
     *
     * @param destination the destination URL as a string
     * @return {header name, header value}, or null to add no header
     */
    String[] lookupToken(String destination);
}
