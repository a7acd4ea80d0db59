/*
 * Works out how many advanced beams a device allows at a given resolution, from device properties
 * fetched through the subclass's getCDIRcValue. The public instance method first takes the
 * MAXBEAMS limit and narrows it with the MAXBEAMS_DPI list. It then takes the advanced-beam count
 * from MAX_ADVBEAMS_DPI, or from MAX_ADVBEAMS when that list is empty, and caps it by the narrowed
 * limit. Each property is read once and cached in a field. A failed read is printed and replaced
 * by a default, so a lookup never throws.
 */
package com.dorviza.server.dev.clt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

/**
 * <p>
 * Use this class as a basis for any implementation for a class fetching the advanced device beams information.
 * </p>
 */
public abstract class DEV_TAbstractBeamsInfo
{
    private String mDeviceIp;
    /**
     * Null until first read; once set, whether from the property or from the fallback default, it
     * is not read again for this instance.
     */
    private Integer mMaxBeams;
    private Integer mMaxAdvBeams;
    /**
     * Once filled, never null again, because the parser returns an empty list rather than null, so
     * a missing property is also fetched only once.
     */
    private List<double[]> mMaxBeamsPerResolution;
    private List<double[]> mMaxAdvBeamsPerResolution;

    protected DEV_TAbstractBeamsInfo(final String deviceIp)
    {
        mDeviceIp= deviceIp;
    }

    /**
     * Example with MAXBEAMS 8, MAXBEAMS_DPI "600:4,1200:2", MAX_ADVBEAMS_DPI "600:3,1200:1" and
     * resolution 1000: the beam limit becomes 4 and the advanced count 3, capped by 4, so 3.
     */
    public int getMaxAdvBeams(final double resolution)
    {
        final int maxBeams = getMaxBeams();
        final List<double[]> beamsPerResolution = getMaxBeamsPerResolution();
        final int maxBeamsForResolution = selectMaxBeamsByResolution(maxBeams, resolution, beamsPerResolution);

        final List<double[]> advBeamsPerResolution = getMaxAdvBeamsPerResolution();
        final int maxAdvBeams = getMaxAdvBeams();
        final int maxAdvBeamsForResolution =
                selectMaxAdvBeamsByResolution(maxBeamsForResolution, resolution, advBeamsPerResolution, maxAdvBeams);
        return maxAdvBeamsForResolution;
    }

    /**
     * <p>
     * Returns the entry of the given device-input pair contained in the C-daemon property tree. The value itself is
     * read from the "VAL" key of the returned table and is expected to be a string.
     * </p>
     *
     *
     * @param iDeviceIP
     *            the IP address of the device.
     *
     * @param iRC
     *            the device-input pair name.
     *
     * @return The property table of the given device-input pair.
     *
     */
    protected abstract Hashtable<String, Object> getCDIRcValue(final String iDeviceIP, final String iRC) throws Exception;

    private int getMaxBeams()
    {
        if (mMaxBeams == null)
        {
            mMaxBeams= getRcInt("MAXBEAMS", 1);
        }
        return mMaxBeams.intValue();
    }

    private int getMaxAdvBeams()
    {
        if (mMaxAdvBeams == null)
        {
            mMaxAdvBeams= getRcInt("MAX_ADVBEAMS", -1);
        }
        return mMaxAdvBeams.intValue();
    }

    /**
     * Returns iDefault when the property is absent or empty, not numeric, or not a String, or when
     * the lookup throws; all of these are caught by the single catch.
     */
    private int getRcInt(final String iRC, final int iDefault)
    {
        int val= iDefault;
        try
        {
            final Hashtable<String, Object> rValue= getCDIRcValue(mDeviceIp, iRC);
            final String rcVal= (String) rValue.get("VAL");
            if ((rcVal != null) && (!rcVal.isEmpty()))
            {
                val= Integer.parseInt(rcVal);
            }
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }
        return val;
    }

    private List<double[]> getMaxBeamsPerResolution()
    {
        if (mMaxBeamsPerResolution == null)
        {
            mMaxBeamsPerResolution= parseBeamsPerResolution(getRcString("MAXBEAMS_DPI"));
        }
        return mMaxBeamsPerResolution;
    }

    private List<double[]> getMaxAdvBeamsPerResolution()
    {
        if (mMaxAdvBeamsPerResolution == null)
        {
            mMaxAdvBeamsPerResolution= parseBeamsPerResolution(getRcString("MAX_ADVBEAMS_DPI"));
        }
        return mMaxAdvBeamsPerResolution;
    }

    /**
     * Returns null on any lookup failure, which the parser then treats as an empty list.
     */
    private String getRcString(final String iRC)
    {
        String rValue= null;
        try
        {
            final Hashtable<String, Object> value= getCDIRcValue(mDeviceIp, iRC);
            rValue= (String) value.get("VAL");
        }
        catch (final Exception e)
        {
            e.printStackTrace();
        }
        return rValue;
    }

    /**
     * Expects the list sorted ascending by resolution, as parseBeamsPerResolution returns it. The
     * result is the count of the last entry whose resolution is strictly below iDPI, or aMaxBeams
     * if there is none. Example: with 600:4 and 1200:2, a DPI of 600 gives aMaxBeams and 1000
     * gives 4.
     */
    public static int selectMaxBeamsByResolution(final int aMaxBeams, final double iDPI,
            final List<double[]> aResolutionValues)
    {
        int rValue= aMaxBeams;

        if (aResolutionValues != null)
        {
            for (final double[] entry : aResolutionValues)
            {
                // Because the list is sorted, no later entry can lie below iDPI, so the scan stops
                // here.
                if (iDPI <= entry[0])
                {
                    break;
                }
                rValue= (int) entry[1];
            }
        }

        // An entry can never raise the limit above the plain maximum.
        if (rValue > aMaxBeams)
        {
            rValue= aMaxBeams;
        }

        return rValue;
    }

    /**
     * Unlike the method above, this one matches entries with resolution less than or equal to
     * iDPI. A DPI below every entry still gets the lowest entry's count. Example: with 600:3 and
     * 1200:1, a DPI of 300 gives 3, 600 gives 3 and 1500 gives 1. With an empty list and no
     * positive default, the result is -1.
     */
    public static int selectMaxAdvBeamsByResolution(final int aMaxBeams, final double iDPI,
            final List<double[]> aResolutionValues, final int aDefaultMaxAdvBeams)
    {
        int rValue= -1;

        if (aResolutionValues == null || aResolutionValues.isEmpty())
        {
            //no property is set. Return MAX_ADVBEAMS
            if (aDefaultMaxAdvBeams > 0)
            {
                rValue= aDefaultMaxAdvBeams;
            }
        }
        else
        {
            //MAX_ADVBEAMS_DPI property is set. Return that value.
            rValue= (int) aResolutionValues.get(0)[1];
            // Scanning from the highest resolution down picks the largest entry that is not above
            // iDPI.
            for (int i= aResolutionValues.size() - 1; i >= 0; i--)
            {
                final double[] entry= aResolutionValues.get(i);
                if (iDPI >= entry[0])
                {
                    rValue= (int) entry[1];
                    break;
                }
            }
        }

        // Caps the count at the resolution-specific beam limit; -1 passes through unchanged unless
        // the limit is lower.
        if (rValue > aMaxBeams)
        {
            rValue= aMaxBeams;
        }

        return rValue;
    }

    /**
     * Parses comma-separated "resolution:count" pairs, for example " 1200:2, 600:4" into
     * [[600,4],[1200,2]]. Parts after a second colon are ignored. Elements without a colon are
     * skipped, and elements with a non-numeric half are printed and skipped.
     */
    public static List<double[]> parseBeamsPerResolution(final String aBeamsPerReslution)
    {
        if (aBeamsPerReslution == null || aBeamsPerReslution.isEmpty())
        {
            // The empty list is immutable; callers only read it.
            return Collections.emptyList();
        }

        final List<double[]> rResult= new ArrayList<double[]>();
        final String[] splitted= aBeamsPerReslution.split(",");
        for (final String element : splitted)
        {
            final String[] entry= element.trim().split(":");
            if (entry.length > 1)
            {
                try
                {
                    rResult.add(new double[] {Double.parseDouble(entry[0]), Double.parseDouble(entry[1])});
                }
                catch (final Exception e)
                {
                    e.printStackTrace();
                }
            }
        }

        // sorting by resolution
        Collections.sort(rResult, new Comparator<double[]>()
        {
            // Orders by resolution ascending. Collections.sort is stable, so entries with the same
            // resolution keep their input order.
            public int compare(final double[] o1, final double[] o2)
            {
                if (o1[0] < o2[0])
                    return -1;
                else
                    if (o1[0] > o2[0])
                        return 1;
                return 0;
            }
        });
        return rResult;
    }

}
