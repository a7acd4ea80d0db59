/*
 * Combines target curve, grey target and metric change callbacks in one type.
 */
package com.ralletor.bg.core.dgc.editor;

interface PS_TargetsViewer
extends PS_TargetCurveListener, GreyTargetListener, PS_SPCMetricChangeListener
{

}
