/*
 * Builds and checks the option maps that describe how a value is rendered as text, a number or a
 * date/time. getDefaultFormattingOptions fills a Hashtable, keyed by the string constants below,
 * with the defaults for one data format. isDefaultFormattingOptions compares a map with the TEXT
 * defaults, and hasFormattingOptions reports whether a map asks for any formatting beyond plain
 * text. Date/time defaults are read from the JVM's default locale and time zone, limited to the
 * languages in getSupportedLanguages, so the same call can give different maps on differently
 * configured machines.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.smartnames;

import com.dorviza.core.measure.Unit;
import com.dorviza.core.measure.UnitFormatSymbols;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Holds only static members; the private constructor at the end prevents instances.
 */
public class PL_TSNFormattingOptions
{
    /**
     * Keys of the option map. DATA_FORMAT holds "TEXT", "NUMBER" or "DATETIME" and decides which
     * of the other keys are filled.
     */
    public static final String DATA_FORMAT = "DataFormat";
    public static final String REMOVE_SPACES = "RemoveSpaces";
    public static final String TRANSFORMATION = "Transformation";
    public static final String ENCODING = "Encoding";
    public static final String CUSTOM_ENCODING = "CustomEncoding";

    public static final String DECIMALS = "Decimals";
    public static final String DECIMAL_SEPARATOR = "DecimalSeparator";
    public static final String THOUSANDS_SEPARATOR = "ThousandsSeparator";
    public static final String ADD_LEADING_ZEROS = "AddLeadingZeros";
    public static final String PREFERRED_INTEGER_LENGTH = "PreferredIntegerLength";
    public static final String CONVERT = "Convert";
    public static final String CONVERT_UNIT_CATEGORY = "ConvertUnitCategory";
    public static final String CONVERT_FROM_UNIT = "ConvertFromUnit";
    public static final String CONVERT_TO_UNIT = "ConvertToUnit";

    public static final String DATE_TIME_FORMAT = "DateTimeFormat";
    public static final String CUSTOM_DATE_TIME_FORMAT = "CustomDateTimeFormat";
    public static final String TIME_ZONE = "TimeZone";
    public static final String LANGUAGE = "Language";

    /**
     * In the NUMBER defaults these input-side separator keys get the same values as the output
     * separators.
     */
    public static final String INPUT_DECIMAL_SEPARATOR = "InputDecimalSeparator";
    public static final String INPUT_THOUSANDS_SEPARATOR = "InputThousandsSeparator";

    public static final String INPUT_DATE_TIME_FORMAT = "InputDateTimeFormat";
    public static final String CUSTOM_INPUT_DATE_TIME_FORMAT = "CustomInputDateTimeFormat";
    public static final String INPUT_TIME_ZONE = "InputTimeZone";
    public static final String INPUT_LANGUAGE = "InputLanguage";

    /**
     * Stays null until the first call to getSupportedLanguages, which builds it.
     */
    private static List<String> sSupportedLanguages = null;

    public static boolean isDefaultFormattingOptions(Map<String, Object> options)
    {
        // Map.equals needs an exact match: DATA_FORMAT "TEXT", REMOVE_SPACES Boolean false,
        // TRANSFORMATION and ENCODING "NONE", and no other keys. A NUMBER or DATETIME default map
        // gives false, and so does a string "false" in place of the Boolean.
        return options.equals(PL_TSNFormattingOptions.getDefaultFormattingOptions("TEXT"));
    }

    public static Hashtable<String, Object> getDefaultFormattingOptions(String format)
    {
        // Hashtable refuses null values, so a null format makes the first put throw
        // NullPointerException.
        Hashtable formattingOptions = new Hashtable<String, Object>();
        formattingOptions.put(DATA_FORMAT, format);
        // For any other format string the map holds only DATA_FORMAT.
        if ("TEXT".equals(format))
        {
            formattingOptions.put(REMOVE_SPACES, false);
            formattingOptions.put(TRANSFORMATION, "NONE");
            formattingOptions.put(ENCODING, "NONE");
        } else if ("NUMBER".equals(format))
        {
            formattingOptions.put(DECIMALS, -1);
            formattingOptions.put(DECIMAL_SEPARATOR, ".");
            formattingOptions.put(THOUSANDS_SEPARATOR, "");
            formattingOptions.put(ADD_LEADING_ZEROS, false);
            formattingOptions.put(PREFERRED_INTEGER_LENGTH, 0);
            formattingOptions.put(CONVERT, false);
            formattingOptions.put(CONVERT_UNIT_CATEGORY, "LENGTH");
            // The conversion units are stored as UCUM symbol strings rather than Unit objects.
            formattingOptions.put(CONVERT_FROM_UNIT, UnitFormatSymbols.getUCUMInstance().getSymbol(Unit.getInchUnit()));
            formattingOptions.put(CONVERT_TO_UNIT, UnitFormatSymbols.getUCUMInstance().getSymbol(Unit.getMillimeterUnit()));
            formattingOptions.put(INPUT_DECIMAL_SEPARATOR, ".");
            formattingOptions.put(INPUT_THOUSANDS_SEPARATOR, "");
        } else if ("DATETIME".equals(format))
        {
            formattingOptions.put(DATE_TIME_FORMAT, "ISO8601");
            // Seeded with the short date and time pattern of the current default locale.
            formattingOptions.put(CUSTOM_DATE_TIME_FORMAT, PL_TSNFormattingOptions.getCurrentDefaultDateTimeFormat());
            // Stored as a zone ID string taken from the JVM default, not a TimeZone object.
            formattingOptions.put(TIME_ZONE, TimeZone.getDefault().getID());
            formattingOptions.put(LANGUAGE, PL_TSNFormattingOptions.getCurrentDefaultLanguage());

            formattingOptions.put(INPUT_DATE_TIME_FORMAT, "ISO8601");
            formattingOptions.put(CUSTOM_INPUT_DATE_TIME_FORMAT, PL_TSNFormattingOptions.getCurrentDefaultDateTimeFormat());
            formattingOptions.put(INPUT_TIME_ZONE, TimeZone.getDefault().getID());
            formattingOptions.put(INPUT_LANGUAGE, PL_TSNFormattingOptions.getCurrentDefaultLanguage());
        }
        return formattingOptions;
    }

    public static boolean hasFormattingOptions(Map<String, Object> formattingOptions)
    {
        if (formattingOptions == null)
        {
            return false;
        }

        // A missing DATA_FORMAT gives null, which falls through to false; a non-String value
        // throws ClassCastException here.
        String dataFormat = (String)(formattingOptions.get(DATA_FORMAT));
        if ("TEXT".equals(dataFormat))
        {
            // Any value except Boolean.FALSE counts as a setting, including a missing key (null)
            // or the string "false", so a TEXT map without REMOVE_SPACES returns true.
            if (!Boolean.FALSE.equals(formattingOptions.get(REMOVE_SPACES)))
            {
                return true;
            }
            else if (!"NONE".equals(formattingOptions.get(TRANSFORMATION)))
            {
                return true;
            }
            else if (!"NONE".equals(formattingOptions.get(ENCODING)))
            {
                return true;
            }
        } else if ("NUMBER".equals(dataFormat))
        {
            // NUMBER and DATETIME maps count as formatted even when they hold exactly the
            // defaults.
            return true;
        } else if ("DATETIME".equals(dataFormat))
        {
            return true;
        }
        return false;
    }

    /**
     * Returns the shared list itself, so anything added or removed through it also changes the
     * locale check in getCurrentDefaultLocale.
     */
    public static List<String> getSupportedLanguages()
    {
        if (sSupportedLanguages == null)
        {
            sSupportedLanguages = new ArrayList<String>();
            sSupportedLanguages.add("en");
            sSupportedLanguages.add("de");
            sSupportedLanguages.add("fr");
            sSupportedLanguages.add("it");
            sSupportedLanguages.add("es");
            sSupportedLanguages.add("ja");
            sSupportedLanguages.add("zh");
            sSupportedLanguages.add("zh_TW");
        }

        return sSupportedLanguages;
    }

    private static String getCurrentDefaultDateTimeFormat()
    {
        // The cast assumes the factory returns a SimpleDateFormat; toPattern then yields that
        // locale's short date-time pattern.
        SimpleDateFormat sdf = (SimpleDateFormat)DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, getCurrentDefaultLocale());
        return sdf.toPattern();
    }

    private static Locale getCurrentDefaultLocale()
    {
        Locale defaultLocale = Locale.getDefault();
        // Only the language part is checked, so de_CH is kept with its country, zh_TW matches
        // through "zh", and a locale such as pt falls back to Locale.ENGLISH. The "zh_TW" entry
        // can never equal a getLanguage() result.
        if (getSupportedLanguages().contains(defaultLocale.getLanguage()))
        {
            return defaultLocale;
        }
        return Locale.ENGLISH;
    }

    private static String getCurrentDefaultLanguage()
    {
        Locale defaultLocale = getCurrentDefaultLocale();
        // Locale.TRADITIONAL_CHINESE is zh_TW. Only that exact locale keeps its country and yields
        // "zh_TW"; zh_CN yields "zh" and de_AT yields "de", which matches the entries in the
        // supported list.
        if (Locale.TRADITIONAL_CHINESE.equals(defaultLocale))
        {
            return defaultLocale.toString();
        } else
        {
            return defaultLocale.getLanguage();
        }
    }

    private PL_TSNFormattingOptions()
    {
    }
}
