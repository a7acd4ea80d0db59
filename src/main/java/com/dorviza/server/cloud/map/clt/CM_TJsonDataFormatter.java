/*
 * Converts numbers and dates between Java values and JSON text. Both formatters are created lazily
 * and then reused. parseDate tries several readings in turn: epoch milliseconds, an xsd dateTime
 * through DatatypeConverter, then java.time ISO formatters. It falls back to a fixed sentinel
 * instead of failing.
 */
package com.dorviza.server.cloud.map.clt;

import jakarta.xml.bind.DatatypeConverter;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.time.Instant;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;

public class CM_TJsonDataFormatter {
    /** Implementation */
    private NumberFormat iDFmt;
    private IsoDateFormat iDateFormat;

    public NumberFormat getDoubleFormatter() {
        if (iDFmt == null) {
            DecimalFormatSymbols vDFS = new DecimalFormatSymbols();
            vDFS.setDecimalSeparator('.');
            // The pattern gives at most four decimals, a '.' separator whatever the locale, and no
            // grouping. For example, 1234.56789 formats as "1234.5679".
            iDFmt = new DecimalFormat("#.####", vDFS);
            iDFmt.setGroupingUsed(false);
        }
        return iDFmt;
    }

    public DateFormat getDateFormatter() {
        if (iDateFormat == null) {
            synchronized (this) {
                iDateFormat = new IsoDateFormat();
            }
        }
        return iDateFormat;
    }

    private static class IsoDateFormat extends DateFormat {
        @Override
        public StringBuffer format(Date pDate, StringBuffer pToAppendTo, FieldPosition pPosition) {
            // The calendar uses the default time zone, so formatted output carries the local
            // offset.
            Calendar vCal = Calendar.getInstance();
            vCal.setTime(pDate);
            String sFormattedDate = DatatypeConverter.printDateTime(vCal);
            pToAppendTo.append(sFormattedDate);
            return pToAppendTo;
        }

        @Override
        public Date parse(String pDateStr, ParsePosition pPosition) {
            Calendar vDTValue = DatatypeConverter.parseDateTime(pDateStr); // The parsePosition input is ignored by
                                                                           // jakarta.xml.bind.DatatypeConverter
            pPosition.setIndex(pDateStr.length()); // Assume all of it has been processed...
            return vDTValue.getTime();
        }
    }

    /**
     * The method never returns null. Input that cannot be parsed yields Date(1), so callers detect
     * failure by comparing against that value. A null argument throws at indexOf.
     */
    public Date parseDate(String pDateStr) {
        Date vDateValue = null;
        // The position of 'T' decides whether the plain-number reading is tried. It is also where
        // the date-only fallback cuts the string.
        int vTPos = pDateStr.indexOf('T');
        if (vTPos < 0) {
            try {
                // A string of digits only, such as "0", is read as milliseconds since the epoch.
                long vDateNumber = Long.parseLong(pDateStr);
                vDateValue = new Date(vDateNumber);
            } catch (Throwable e) {
            }
        }
        if (vDateValue == null) {
            try {
                DateFormat dFmt = getDateFormatter();
                // Parsing holds the shared format instance's lock, so concurrent callers do not
                // interleave on it.
                synchronized(dFmt) {
                    vDateValue = dFmt.parse(pDateStr);
                }
            } catch (Throwable e) {
            }
        }
        if (vDateValue == null) {
            vDateValue = guessDate(DateTimeFormatter.ISO_OFFSET_DATE_TIME, pDateStr); 
        }
        if (vDateValue == null) {
            vDateValue = guessDate(DateTimeFormatter.ISO_LOCAL_DATE_TIME, pDateStr); 
        }
        if (vDateValue == null) {
            vDateValue = guessDate(DateTimeFormatter.ISO_INSTANT, pDateStr); 
        }
        if (vDateValue == null) {
            vDateValue = guessDate(DateTimeFormatter.ISO_DATE_TIME, pDateStr); 
        }
        if (vDateValue == null) {
            vDateValue = guessDate(DateTimeFormatter.ISO_LOCAL_DATE,
                    (vTPos >= 0) ? pDateStr.substring(0, vTPos) : pDateStr);
        }
        if (vDateValue == null) {
            // We know there's already been a parsing error, so report the epoch plus one millisecond.
            vDateValue = new Date(1);
        }
        return vDateValue;
    }

    /**
     * Any exception is swallowed and null returned, letting parseDate move on to the next format.
     */
    private static Date guessDate(DateTimeFormatter pFmt, String pDateStr) {
        Date vDateValue = null;
        try {
            Instant vInstant = Instant.from(pFmt.parse(pDateStr));
            vDateValue = Date.from(vInstant);
        } catch (Throwable e) {
        }
        return vDateValue;
    }
}
