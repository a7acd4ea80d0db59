/*
 * Listener notified with the old and the new metric when a metric changes.
 */
package com.ralletor.bg.core.dgc.editor;

import com.ralletor.bg.core.dgc.presssynccalc.jni.PSC_TMetric;

import java.util.EventListener;

interface PS_SPCMetricChangeListener extends EventListener {
	void metricChanged( PSC_TMetric inOldMetric, PSC_TMetric inNewMetric );
}
