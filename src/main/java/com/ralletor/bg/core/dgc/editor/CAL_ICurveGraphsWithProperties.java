/*
 * Declares a curve graph that exposes its curve listener, reads and applies panel properties,
 * takes a background colour and zoom state, and returns its Swing component.
 */
package com.ralletor.bg.core.dgc.editor;

import java.awt.Color;

import javax.swing.JComponent;

interface CAL_ICurveGraphsWithProperties {
    CAL_ICurveDataChangeListener getCurveChangeListener();

    CAL_TZoomableCurvesPanel_Properties getProperties();

    void changeProperties(CAL_TZoomableCurvesPanel_Properties properties);

    void setBackground(Color BackgroundColor);

    JComponent getGraphComponent();

    void setZoomedIn(boolean ZoomedIn);
}
