/*
 * Names a fixed set of settings and picks, by the device's CDI version, which of them apply to a
 * device. getRcNames depends on constant order, so the place where a new constant is inserted
 * decides which devices see it.
 */
package com.dorviza.dfs.ma;

import com.dorviza.server.dev.clt.DEV_TDevice;

import java.util.stream.Stream;

public enum MA_ERcName
{
    //@formatter:off
    BSL_SYSINFO_ID,
    SINGLE_PIXEL_INIT_SEPRES,
    UI_BATCH_TOFFSET,
    UI_DRUM_ACCELERATION,
    UI_DRUM_DECELLERATION,
    UI_FINISH_TOFFSET,
    UI_FRAMES,
    UI_INVERT_ENGRAVING,
    UI_START_TOFFSET,
    /**
     * From here on the names go to newer devices; the nine constants above this one go only to
     * pre-14.1 devices.
     */
    AOM_RISETIME,
    APL_PLATE_LENGTH_MAX,
    APL_PLATE_LENGTH_MIN,
    CMD_GETPOWER,
    ENABLE_BEAM_SELECTION,
    FIRSTSTEP_AS_OFFSET,
    FIRSTSTEP_MAX,
    FOCUSHOME,
    GSTEP,
    Gui_OptikCode,
    Gui_simpleOptik,
    INTERJOB_SPIN,
    LENTICULAR_ADVBEAMS,
    MAX_ADVBEAMS_DPI,
    MAX_ADVBEAMS,
    MAX_ADVSTEPPER_FREQ,
    MAXBEAMS_DPI,
    MAXBEAMS,
    MAXDREHZAHL,
    MAXGRAVPOS,
    MAXPLATETH,
    PARTIAL_PLATE_RPM_2,
    PARTIAL_PLATE_RPM,
    POWER_VALUES,
    PRODUCTIVITY_UV2_SLEEVE,
    PRODUCTIVITY_UV2,
    PRODUCTIVITY,
    PRODUCTIVITYBEAM_DPI,
    PRODUCTIVITYBEAM,
    PWRSET_USE_SINGLETAB,
    REVERT_IMAGE_OUTPUT,
    SERVICEMODE,
    SINGLE_PIXEL_ADVBEAMS_DPI,
    SINGLE_PIXEL_ADVBEAMS,
    SINGLE_PIXEL_LENGTH_FACTOR,
    SKIPOFFCOLOR,
    UI_DOENHANCEBEAMS,
    UI_ENERGY_LIMIT,
    UI_ENHANCEBEAMS,
    UI_ENHANCERES,
    UI_MAXENHANCERES,
    UI_MAXRES,
    UI_MINENHANCERES,
    UI_MINRES,
    VACUUM_DYNAMIC,
    XPS_enabled,
    CUV_ENABLE_FLATROUND,
    /**
     * Constants from here to the end go only to newer devices; those from AOM_RISETIME through
     * XPS_enabled go to both.
     */
    MAX_ADVBEAMS_DPI_SPEED,
    PRODUCTIVITYBEAM_DPI_SPEED,
    SELECT_BEAMTABLE_SPEED,
    SELECT_BEAMTABLE_UV2,
    SELECT_BEAMTABLE,
    UI_MAXRES_SPEED,
    UI_MINRES_SPEED,
    XPS_UV_FOR_ALL_PLATES,
    EBEAMTABLE_UV2,
    ESINGLE_PIXEL_INIT_SEPRES,
    EPRODUCTIVITY_UV2,
    EPRODUCTIVITY_UV2_SLEEVE,
    ESINGLE_PIXEL_BOOSTMCLEN,
    ESINGLE_PIXEL_BOOSTMC,
    ESINGLE_PIXEL_BOOSTMGLEN,
    ESINGLE_PIXEL_BOOSTMG,
    ESINGLE_PIXEL_ADVBEAMS,
    POWER_VALUES_EPPLUS,
    ESINGLE_PIXEL_LENGTH_FACTOR,
    EPOWERBAL_SINGLEPIXEL_FACTOR,
    //@formatter:on
    ;

    // Pre-14.1 devices get the names before CUV_ENABLE_FLATROUND, newer ones
    // all names from AOM_RISETIME on
    public static String[] getRcNames(final DEV_TDevice p_device)
    {
        // Each branch keeps declaration order and returns the constants' names exactly as
        // declared, including mixed case such as Gui_OptikCode.
        if (MA_TUtilities.isCdiVersionPre14_1(p_device))
        {
            return Stream.of(MA_ERcName.values())
                    .filter(p_each -> p_each.ordinal() < CUV_ENABLE_FLATROUND.ordinal())
                    .map(Enum::name)
                    .toArray(String[]::new);
        }
        else
        {
            // In this branch the result always ends with EPOWERBAL_SINGLEPIXEL_FACTOR, since the
            // filter has no upper bound.
            return Stream.of(MA_ERcName.values())
                    .filter(p_each -> p_each.ordinal() >= AOM_RISETIME.ordinal())
                    .map(Enum::name)
                    .toArray(String[]::new);
        }
    }
}
