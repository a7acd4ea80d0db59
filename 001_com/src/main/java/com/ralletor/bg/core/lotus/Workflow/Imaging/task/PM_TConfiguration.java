/*
 * Holds a PixelMachine server's configuration snapshot: identity strings, worker and license
 * counts, CPU affinity mask and raster cache size. It can compare the settings that matter with
 * another snapshot, and it serializes to a versioned BG stream. BG_Pack writes a version tag
 * followed by the fields in a fixed order; BG_UnPack reads them back in that same order and only
 * accepts version "1.0".
 */
package com.ralletor.bg.core.lotus.Workflow.Imaging.task;

import com.ralletor.bg.core.server.bgtypes.BG_IInputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IOutputStream;
import com.ralletor.bg.core.server.bgtypes.BG_IPackable;

import java.io.IOException;
import java.math.BigInteger;

public class PM_TConfiguration implements BG_IPackable, Cloneable {

    public String id;
    public String build;
    public String version;
    public String mode;
    public String model;
    public String architecture;
    public int numberOfAvailableLicenses = 0;
    public int runningWorkers = 0;
    public int maxActiveWorkers = 0;
    public int activeWorkers = 0;
    public int maxCores = 0;
    /**
     * Kept as a BigInteger so masks wider than 64 bits are possible. It is serialized as a decimal
     * string.
     */
    public BigInteger affinityMask = BigInteger.ZERO;
    public int rasterCacheSize = 0;
    /**
     * Written first by BG_Pack. BG_UnPack overwrites it with whatever version the stream carries.
     */
    private String iVersion = "1.0";

    @Override
    public PM_TConfiguration clone() throws CloneNotSupportedException {
        return (PM_TConfiguration) super.clone();
    }

    /**
     * Starts as true and only clears on a difference, so a null pmWo counts as identical. The
     * static check compares runningWorkers, rasterCacheSize and affinityMask.
     * checkMaxActiveWorkers compares numberOfAvailableLicenses, not maxActiveWorkers. Any
     * exception, such as a null affinityMask, yields false.
     */
    public boolean isIdentical(PM_TConfiguration pmWo, boolean ckeckStaticConfiguration, boolean checkMaxActiveWorkers) {
        boolean isIdentical = true;
        try {
            if (pmWo != null) {
                if (ckeckStaticConfiguration) {
                    if (runningWorkers != pmWo.runningWorkers) {
                        isIdentical = false;
                    }
                    // A negative mask on either side skips the mask comparison. For example, masks
                    // -1 and 5 do not make the result false, while 3 and 5 do.
                    if (affinityMask.compareTo(BigInteger.ZERO) >= 0 && pmWo.affinityMask.compareTo(BigInteger.ZERO) >= 0 && affinityMask.compareTo(pmWo.affinityMask) != 0) {
                        isIdentical = false;
                    }
                    if (rasterCacheSize != pmWo.rasterCacheSize) {
                        isIdentical = false;
                    }
                }
                if (checkMaxActiveWorkers && numberOfAvailableLicenses != pmWo.numberOfAvailableLicenses) {
                    isIdentical = false;
                }
            }
        } catch (Throwable t) {
            isIdentical = false;
        }
        return isIdentical;
    }

    public boolean hasStaticConfiguration() {
        boolean isIdentical = true;
        try {
            // True only when all three static values are non-zero. Fresh defaults (0, ZERO, 0)
            // give false. A negative mask still counts as set, because only equality with ZERO is
            // tested.
            if (runningWorkers == 0 || affinityMask.compareTo(BigInteger.ZERO) == 0 || rasterCacheSize == 0) {
                isIdentical = false;
            }
        } catch (Throwable t) {
            isIdentical = false;
        }
        return isIdentical;
    }

    private static final String sCurrentVersion = "1.0";

    @Override
    public final void BG_Pack(BG_IOutputStream oOs) throws IOException {
        oOs.WriteObject(iVersion);
        oOs.WriteObject(id);
        oOs.WriteObject(build);
        oOs.WriteObject(version);
        oOs.WriteObject(mode);
        oOs.WriteObject(model);
        oOs.WriteObject(architecture);
        oOs.WriteObject(numberOfAvailableLicenses);
        oOs.WriteObject(runningWorkers);
        oOs.WriteObject(maxActiveWorkers);
        oOs.WriteObject(activeWorkers);
        oOs.WriteObject(maxCores);
        oOs.WriteObject(affinityMask.toString());
        oOs.WriteObject(rasterCacheSize);
    }

    @Override
    public final void BG_UnPack(BG_IInputStream iIs) throws IOException {
        // Try to read version
        iVersion = (String) iIs.ReadObject();
        // Only an exact "1.0" is read. Any other version throws IOException before any field is
        // changed.
        if (iVersion.compareTo(sCurrentVersion) == 0) {
            // Version match
            id = (String) iIs.ReadObject();
            build = (String) iIs.ReadObject();
            version = (String) iIs.ReadObject();
            mode = (String) iIs.ReadObject();
            model = (String) iIs.ReadObject();
            architecture = (String) iIs.ReadObject();
            // These casts assume BG_Pack wrote boxed Integers; a different object type would throw
            // ClassCastException.
            numberOfAvailableLicenses = (Integer) iIs.ReadObject();
            runningWorkers = (Integer) iIs.ReadObject();
            maxActiveWorkers = (Integer) iIs.ReadObject();
            activeWorkers = (Integer) iIs.ReadObject();
            maxCores = (Integer) iIs.ReadObject();
            // Parses the decimal string written by BG_Pack. A non-numeric string throws
            // NumberFormatException.
            affinityMask = new BigInteger((String) iIs.ReadObject());
            rasterCacheSize = (Integer) iIs.ReadObject();
        } else {
            // Unrecognized version
            throw (new IOException(iVersion + " no conversion supplied"));
        }
    }
}
