/*
 * Declares changing a tone-setup channel's smoothing factor, with a flag to only check it,
 * returning an int.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IToneSetupChannel;

interface CAL_ISmoothingHandler {
    int changeSmoothingFactor(PSC_IToneSetupChannel toneSetup, double NewSmoothingFactor, boolean OnlyCheck);
}
