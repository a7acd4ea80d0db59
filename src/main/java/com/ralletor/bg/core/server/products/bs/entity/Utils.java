/*
 * Package-private static helpers for the entity classes: normalizing dates before packing,
 * wrapping checked exceptions as unchecked, and converting between BG_TURL values and strings,
 * where null and "?" mean no URL.
 */
package com.ralletor.bg.core.server.products.bs.entity;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;

import java.util.Date;

final class Utils
{
    private Utils()
    {
    }

    /**
     * Serialization preparation: turns subclasses of Date (such as java.sql.Timestamp)
     * into a plain java.util.Date.
     *
     * @param aDate
     *            A date instance
     * @return Plain date type instance
     */
    static Date plain( Date aDate )
    {
        // A java.sql.Timestamp becomes a Date with the same millisecond value; null and plain Date
        // instances are returned unchanged.
        if (aDate == null || aDate.getClass().equals(Date.class) == true)
            return aDate;
        return new Date(aDate.getTime());
    }

    static RuntimeException runtime(Exception aEx)
    {
        // Runtime exceptions pass through as they are so they are not wrapped twice.
        if (aEx instanceof RuntimeException)
            return (RuntimeException)aEx;
        return new RuntimeException(aEx);
    }

    static BG_TURL makeurl(String aUrl)
    {
        try
        {
            return (aUrl == null || "?".equals(aUrl) == true ) ? null : BG_TURL.FromString2(aUrl);
        }
        catch (Exception e)
        {
            throw runtime(e);
        }
    }

    static BG_TURL makeurl(BG_TURL aBase, String aRelative)
    {
        try
        {
            BG_TURL lResult;
            // Cases in order: a base with a non-empty relative resolves "./" plus the relative
            // against the base; no base and a file: relative is parsed on its own; a base with a
            // null or empty relative returns the base; otherwise null.
            if (aBase != null && aRelative != null && aRelative.length() > 0)
            {
                lResult = new BG_TURL(aBase, "./" + aRelative);
            }
            else if ( aBase == null && aRelative != null && aRelative.startsWith("file:") == true )
            {
                lResult = makeurl(aRelative);
            }
            else if (aBase != null)
            {
                lResult = aBase;
            }
            else
            {
                lResult = null;
            }
            return lResult;
        }
        catch (Exception e)
        {
            throw runtime(e);
        }
    }

    static String geturl(BG_TURL aUrl)
    {
        return (aUrl == null) ? null : aUrl.toString2();
    }
}
