/*
 * Callback that changes a channel's smoothing factor, optionally for other channels too, returning
 * an int.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_IToneSetupChannel;

interface CSmoothingHandler {
   abstract int changeSmoothingFactor( PSC_IToneSetupChannel inChannel,  double factor,  boolean applyOtherChannels );
}
