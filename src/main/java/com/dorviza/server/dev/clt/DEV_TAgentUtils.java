package com.dorviza.server.dev.clt;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * <p>
 * Utility methods for building and parsing agent URIs.
 * </p>
 */
public class DEV_TAgentUtils
{
    private static final String ENCODING= "UTF-8";
    public static final String kOK="OK";
    public static final String kNot="NOT";
    public static final String kError="ERROR";
    public static final String kURLNotInContainersError = "NOT_IN_CONTAINER";

    /**
     * Includes the "//" separator, so the prefix check also requires an authority to follow the
     * scheme.
     */
    private static final String AGENT_URI_SCHEME="agent://";

    private DEV_TAgentUtils()
    {
    }

    public static String buildAgentUriString(final String iAgentName, final String iDeviceHost)
    {
        String rUri= AGENT_URI_SCHEME + encode(iAgentName);
        if ((iDeviceHost != null) && (!iDeviceHost.isEmpty()))
        {
            rUri+= "/" + encode(iDeviceHost);
        }
        return rUri;
    }

    public static String getAgentNameFromUri(final String iUri)
    {
        return getAgentNameFromUri(iUri, true);
    }

    /**
     * Pass false to get the text exactly as it appears in the URI. Decoding uses URLDecoder, which
     * turns '+' back into a space, matching the encoding done when building.
     */
    public static String getAgentNameFromUri(final String iUri, final boolean decode)
    {
        String rName= null;
        final URI uri= createUri(iUri);
        if (uri != null)
        {
            final String rawName= uri.getRawAuthority();
            rName= (decode ? decode(rawName) : rawName);
        }
        return rName;
    }

    public static String getDeviceHostFromUri(final String iUri)
    {
        return getDeviceHostFromUri(iUri, true);
    }

    public static String getDeviceHostFromUri(final String iUri, final boolean decode)
    {
        String rHost= null;
        final URI uri= createUri(iUri);
        if (uri != null)
        {
            final String rawHost= getFirstRawPathSegment(uri);
            rHost= (decode ? decode(rawHost) : rawHost);
        }
        return rHost;
    }

    public static boolean isForAgent(final String iUri)
    {
        if (iUri == null)
        {
            return false;
        }

        return iUri.toLowerCase().startsWith(AGENT_URI_SCHEME);
    }

    /**
     * Checks the prefix before parsing, so strings that are not agent addresses are never handed
     * to URI. A syntax error is printed and yields null.
     */
    private static URI createUri(final String iUri)
    {
        if (!isForAgent(iUri))
        {
            return null;
        }

        URI rUri= null;
        try
        {
            rUri= new URI(iUri);
        }
        catch (final URISyntaxException e)
        {
            e.printStackTrace();
        }
        return rUri;
    }

    /**
     * Null and empty strings are returned unchanged and never reach URLEncoder.
     */
    private static String encode(final String iString)
    {
        String rEncoded= iString;
        if ((rEncoded != null) && (!rEncoded.isEmpty()))
        {
            try
            {
                rEncoded= URLEncoder.encode(rEncoded, ENCODING);
            }
            catch (final UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }
        return rEncoded;
    }

    private static String decode(final String iString)
    {
        String rDecoded= iString;
        if ((rDecoded != null) && (!rDecoded.isEmpty()))
        {
            try
            {
                rDecoded= URLDecoder.decode(rDecoded, ENCODING);
            }
            catch (final UnsupportedEncodingException e)
            {
                e.printStackTrace();
            }
        }
        return rDecoded;
    }

    private static String getFirstRawPathSegment(final URI iUri)
    {
        String segment= null;
        final String rawPath= iUri.getRawPath();
        if (rawPath != null)
        {
            final String[] segments= rawPath.split("/");
            for (final String segment1 : segments)
            {
                if ((segment1 != null) && (!segment1.isEmpty()))
                {
                    segment= segment1;
                    break;
                }
            }
        }
        return segment;
    }

}
