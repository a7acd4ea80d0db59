/*
 * Builds display formatters for device queue entries, each turning a property of a D_TQueueEntry
 * (or a raw property table) into text, with a dash placeholder when the value is absent, and
 * compares a device's reported version string with a dotted version. Each factory call creates a
 * new formatter instance. The default resolution formatter reads the current user's unit and
 * precision preferences once, at construction. compareVersions does the version work, and the two
 * version predicates turn its exceptions into a fixed fallback answer.
 */
package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.cdi;

import com.ralletor.bg.core.server.bgtypes.BG_TURL;
import com.ralletor.bg.core.server.ui.Security.Authentication.UserInfo.UserInfo;
import com.ralletor.bg.core.server.ui.general.BG_IFormatter;
import com.ralletor.bg.core.server.ui.general.BG_TDateFormats;
import com.ralletor.bg.core.server.ui.general.BG_TDurationFormat;
import com.ralletor.bg.core.server.ui.general.measure.BG_TMeasureFormatAdapter;
import com.ralletor.bg.core.server.ui.general.preferences.PL_TPreferenceModel;
import com.ralletor.bg.core.server.ui.pilot2.plugins.devices.D_TQueueEntry;
import com.dorviza.core.measure.Unit;
import com.dorviza.server.dev.clt.DEV_TDevice;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.Format;
import java.text.NumberFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

public class D_TCDIUtilities {
    public static BG_IFormatter<D_TQueueEntry> createMergedPlateNameFormatter() {
        return new MergedPlateNameFormatter();
    }

    public static BG_IFormatter<D_TQueueEntry> createPlateTypeFormatter() {
        return new PlateTypeFormatter();
    }

    public static BG_IFormatter<D_TQueueEntry> createStateFormatter() {
        return new StateFormatter();
    }

    public static BG_IFormatter<D_TQueueEntry> createJobEstimationFormatter() {
        return new JobEstimateFormatter();
    }

    public static BG_IFormatter<D_TQueueEntry> createDueDateFormatter() {
        return new DueDateFormatter();
    }

    /**
     * The format is built from preferences when this formatter is created, so a later preference
     * change only affects formatters created afterwards.
     */
    public static BG_IFormatter<D_TQueueEntry> createResolutionFormatter() {
        return new ResolutionFormatter();
    }

    /**
     * Formats each resolution, given in pixels per inch, with pFormat.
     */
    public static BG_IFormatter<D_TQueueEntry> createResolutionFormatter(Format pFormat) {
        return new ResolutionFormatter(pFormat);
    }

    public static BG_IFormatter<Hashtable<String, Object>> createQueueEntryPlateNameFormatter() {
        return new QueueEntryPlateNameFormatter();
    }

    /**
     * The "URL" property must be a String or a BG_TURL; only those two types give a name to cut.
     * A missing URL, or one of another type, gives "--".
     */
    public static String formatMergedPlateName(Hashtable<String, Object> pProperties) {
        Object lInterop = pProperties.get("URL");
        String lName = null;

        if (lInterop instanceof String) {
            lName = (String) lInterop;
        } else if (lInterop instanceof BG_TURL) {
            lName = ((BG_TURL) lInterop).toString2();
        }

        if (lName == null) {
            return "--";
        }

        // lastIndexOf gives -1 when there is no slash, so the whole name is kept; "a/b/plate.tif"
        // gives "plate.tif", and a trailing slash gives an empty string.
        return lName.substring(lName.lastIndexOf("/") + 1, lName.length());
    }

    private static BG_TMeasureFormatAdapter createResolutionFormat() {
        // Both preferences are cast directly, so RESOLUTION_UNIT must hold a String and DIST_PREC
        // a non-null Integer, or the cast or unboxing throws.
        String lUnit = (String) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "RESOLUTION_UNIT");
        int lPrecision = (Integer) PL_TPreferenceModel.getInstance().GetPreference(UserInfo.Who(), "DIST_PREC");
        Unit lDistanceUnit = BG_TMeasureFormatAdapter.toUnit(lUnit);

        NumberFormat lNumberFormat = DecimalFormat.getInstance();

        // The precision caps fractional digits, so with precision 2 the value 1.23456 prints as
        // 1.23 in the default locale's style.
        lNumberFormat.setMaximumFractionDigits(lPrecision);

        // The adapter is given the pixels-per-inch unit and the preferred unit; the number format
        // set below controls the digits it prints.
        BG_TMeasureFormatAdapter lResult = new BG_TMeasureFormatAdapter(Unit.getPixelsPerInchUnit(), lDistanceUnit);

        lResult.setNumberFormat(lNumberFormat);

        return lResult;
    }

    /**
    * Compare version of a device vs a specified version.
    * @param device Device to compare.
    * @param version Version to compare to device's version.
    * @return An integer less than, equal to, or greater than zero if device version is found,
    *         respectively, to be numerically less than, equal to,
    *         or greater than the version argument.
    * @throws IllegalArgumentException If no device version was found.
    */
    public static int compareVersions(DEV_TDevice device, String version) {
        // Reporting equality for TIFF devices makes isVersionPre14_1 false and isVersionOrLater
        // true for any requested version.
        if ("TIFF".equals(device.getCategory())) {
            return 0;//TIFF devices have no version.
        }
        Hashtable lProperties = device.getProperties();
        if (lProperties == null) {
            throw new IllegalArgumentException("Device without version");
        }

        String grapholasVersion = (String) lProperties.get("GRAPHOLAS");

        if (grapholasVersion == null) {
            throw new IllegalArgumentException("Device without version");
        }
        if ("UNKNOWN".equals(grapholasVersion)) {
            throw new IllegalArgumentException("Device with unknown version");
        }
        //get first digits before /
        grapholasVersion = grapholasVersion.split("/")[0];

        String[] versionItems = grapholasVersion.split("\\.");
        String[] otherVersionItems = version.split("\\.");

        // Missing components count as zero, so "14" equals "14.0.0"; a non-numeric component makes
        // parseInt throw NumberFormatException.
        int length = Math.max(versionItems.length, otherVersionItems.length);

        for (int i = 0; i < length; i++) {
            int a = 0;
            int b = 0;

            if (i < versionItems.length) {
                a = Integer.parseInt(versionItems[i]);
            }

            if (i < otherVersionItems.length) {
                b = Integer.parseInt(otherVersionItems[i]);
            }

            // The raw difference is returned rather than -1, 0 or 1; comparing "14.2" with "14.10"
            // stops at the second component and returns 2 - 10 = -8.
            int result = a - b;

            if (result != 0) {
                return (result);
            }
        }
        return 0;
    }

    /**
     * Detect if a device is version pre 14.1 or on error.
     * @param pDevice Device to examine.
     * @return true If Pre 14.1 or on error, else false
     */
    public static boolean isVersionPre14_1(DEV_TDevice pDevice) {
        // NumberFormatException is a subclass of IllegalArgumentException, so unparsable versions
        // land in the first catch and give true without a stack trace; other failures, such as a
        // null device, are printed first.
        try {
            return compareVersions(pDevice, "14.1") < 0;
        } catch (IllegalArgumentException ignored) {
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return true;//error, assume pre 14.1 to be sure
        }
    }

    /**
     * @param device Device to examine.
     * @param version Version to compare to device's version.
     * @return True if same or above, else false
     */
    public static boolean isVersionOrLater(DEV_TDevice device, String version) {
        // Every failure, including a missing or unknown version, yields false after printing the
        // stack trace.
        try {
            return compareVersions(device, version) >= 0;
        } catch (Exception e) {
            e.printStackTrace();
            return false;//error, assume older to be sure
        }
    }

//------------------------------------Inner Classes------------------------------------
    private static class MergedPlateNameFormatter implements BG_IFormatter<D_TQueueEntry> {
        @Override
        public String getString(D_TQueueEntry pObject) {
            Hashtable lProperties = pObject.getProperties();

            return formatMergedPlateName(lProperties);
        }
    }

    private static class PlateTypeFormatter implements BG_IFormatter<D_TQueueEntry> {
        @Override
        public String getString(D_TQueueEntry pObject) {
            Hashtable lProperties = pObject.getProperties();
            // Any non-null PLATE value is shown through its toString form, whatever its type.
            Object lValue = lProperties.get("PLATE");

            if (lValue == null) {
                return "--";
            }

            return String.valueOf(lValue);
        }
    }

    private static class StateFormatter implements BG_IFormatter<D_TQueueEntry> {
        @Override
        public String getString(D_TQueueEntry pObject) {
            Hashtable lProperties = pObject.getProperties();
            Object lValue = lProperties.get("STATE");

            if (lValue != null) {
                return String.valueOf(lValue);
            }

            return "--";
        }
    }

    private static class JobEstimateFormatter implements BG_IFormatter<D_TQueueEntry> {
        /**
         * One duration format instance is fetched per formatter and reused for every row.
         */
        private BG_TDurationFormat mFormat = BG_TDurationFormat.getInstance();

        public JobEstimateFormatter() {
            super();
        }

        @Override
        public String getString(D_TQueueEntry pObject) {
            // The estimate is formatted only for determinate entries; indeterminate ones show
            // "--".
            if (!pObject.isIndetermintate()) {
                Integer lValue = pObject.getEstimate();

                return mFormat.format(lValue);
            }

            return "--";
        }
    }

    private static class DueDateFormatter implements BG_IFormatter<D_TQueueEntry> {
        private DateFormat mDateFormat = BG_TDateFormats.getTableInstance();

        @Override
        public String getString(D_TQueueEntry pObject) {
            Hashtable lProperties = pObject.getProperties();
            // DUE_DATE must be a Date or absent; any other type throws ClassCastException here.
            Date lValue = (Date) lProperties.get("DUE_DATE");

            if (lValue == null) {
                return "--";
            }

            return mDateFormat.format(lValue);
        }
    }

    private static class ResolutionFormatter implements BG_IFormatter<D_TQueueEntry> {
        private Format mResolutionFormat;

        public ResolutionFormatter() {
            this(createResolutionFormat());
        }

        public ResolutionFormatter(Format pFormat) {
            super();
            mResolutionFormat = pFormat;
        }

        @Override
        public String getString(D_TQueueEntry pObject) {
            String lResult = "--";

            // Starting lMin at MAX_VALUE and lMax at 0 lets the first parsed value set both; lMax
            // still at 0 afterwards means no SI line gave a usable value.
            double lMin = Double.MAX_VALUE;
            double lMax = 0;

            Hashtable lProperties = pObject.getProperties();
            Vector<Hashtable<String, Object>> lEngines = (Vector<Hashtable<String, Object>>) lProperties.get("SILines");
            Vector<Hashtable> lInks = new Vector<Hashtable>();

            if (lEngines != null) {
                for (Hashtable lEngine : lEngines) {
                    Object lValue = lEngine.get("ADV");

                    // ADV values that are not Strings are skipped, leaving the range unchanged.
                    if (lValue instanceof String) {
                        try {
                            // Dividing 25.4 by the ADV value turns a per-millimetre distance into
                            // a per-inch figure; "0.0254" gives 1000. A zero value gives Infinity
                            // rather than an exception, and unparsable text is printed and
                            // skipped.
                            double lProjectionDistance = 25.4 / Double.valueOf((String) lValue);

                            lMin = Math.min(lMin, lProjectionDistance);
                            lMax = Math.max(lMax, lProjectionDistance);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    Vector<Hashtable<String, Object>> lSiInks = (Vector<Hashtable<String, Object>>) lEngine.get("AILines");

                    if (lSiInks != null) {
                        for (Hashtable lInk : lSiInks) {
                            lInks.add(lInk);
                        }
                    }
                }
            } else {
                // The single horizontal resolution is read only when there is no SILines vector at
                // all; an empty SILines vector leaves the result at "--".
                Number lHResolution = (Number) lProperties.get("IOB.HResolution");

                if (lHResolution != null) {
                    double lValue = lHResolution.doubleValue();

                    lResult = mResolutionFormat.format(lValue);
                }
            }

            // Resolutions taken from the SI lines override the single resolution
            if (lMax != 0) {
                // Equal bounds print one value; otherwise the smallest and largest are joined,
                // e.g. "600 - 1200".
                if (lMin == lMax) {
                    lResult = mResolutionFormat.format(lMin);
                } else {
                    lResult = mResolutionFormat.format(lMin) + " - " + mResolutionFormat.format(lMax);
                }
            }

            return lResult;
        }
    }

    private static class QueueEntryPlateNameFormatter implements BG_IFormatter<Hashtable<String, Object>> {
        @Override
        public String getString(Hashtable<String, Object> pObject) {
            // PAR_SOURCE_NAME must be a String or absent; unlike the other formatters, a missing
            // name shows a single "-".
            String lName = (String) pObject.get("PAR_SOURCE_NAME");

            if (lName == null) {
                lName = "-";
            }

            // Only one trailing ".len" is removed, so "plate.len" becomes "plate" and a name of
            // exactly ".len" becomes empty.
            if (lName.endsWith(".len")) {
                lName = lName.substring(0, lName.length() - ".len".length());
            }

            return lName;
        }
    }

}
