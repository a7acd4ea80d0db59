package com.ralletor.bg.core.server.ui.pilot2.plugins.devices.cdi.history;

import com.ralletor.bg.core.server.Localization.Loc;
import com.ralletor.bg.core.server.ui.general.BG_TImageIcon;

/**
 * Maps merged plate status strings to an icon and a tooltip. The set of statuses and their
 * pairings must stay the same as in StateRenderer in D_TCDIHistoryFilter. A null or unrecognized
 * status yields null from both methods. The constant is compared first, so a null status never
 * throws.
 */
public class D_TCDIHistoryUtil {
    /**
     * Provide a matching icon for provided plate status.
     * 
     * @param status status of plate
     * @return matching icon for provided plate status
     */
    public static BG_TImageIcon getMergedPlateStatusIcon(Object status) {
        // icon for merged plates
        if ("MP:QUEUED".equals(status))
            return BG_TImageIcon.LoadImageFor("status_waiting");
        else if ("MP:EXPOSING".equals(status))
            return BG_TImageIcon.LoadImageFor("status_running");
        else if ("MP:EXP".equals(status))
            return BG_TImageIcon.LoadImageFor("status_successfully_done");
        else if ("MP:EXP_CANCELED".equals(status))
            return BG_TImageIcon.LoadImageFor("status_cancelled");
        else if ("MP:EXP_ERROR".equals(status))
            return BG_TImageIcon.LoadImageFor("status_failed");
        else if ("MP:EXP_UNKNOWN".equals(status))
            return BG_TImageIcon.LoadImageFor("status_unknown");

        // unrecognized status
        return null;
    }

    /**
     * Provide tool tip text for plate status icon.
     * 
     * @param status status of plate
     * @return tool tip text for plate status
     */
    public static String getMergedPlateStatusToolTipText(Object status) {
        // tool tip for merged plates
        if ("MP:QUEUED".equals(status))
            return Loc.translate("p.mplstate.wait");
        else if ("MP:EXPOSING".equals(status))
            return Loc.translate("p.mplstate.running");
        else if ("MP:EXP".equals(status))
            return Loc.translate("p.mplstate.ok");
        else if ("MP:EXP_CANCELED".equals(status))
            return Loc.translate("p.mplstate.can");
        else if ("MP:EXP_ERROR".equals(status))
            return Loc.translate("p.mplstate.err");
        else if ("MP:EXP_UNKNOWN".equals(status))
            return Loc.translate("p.mplstate.unknown");

        // unrecognized status
        return null;
    }
}
