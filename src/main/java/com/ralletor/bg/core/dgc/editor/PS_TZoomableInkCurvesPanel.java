package com.ralletor.bg.core.dgc.editor;

/**
 * Two-dimensional curve editor panel.
 * 
 * This implementation uses all the default values.
 * 
 */
class PS_TZoomableInkCurvesPanel extends CAL_TZoomableCurvesPanel {

	public PS_TZoomableInkCurvesPanel() {
		super(new CAL_TZoomableCurvesPanel_Properties(), false);
	}
}
