/*
 * Unscreened job-parameter panel constructed with true passed to its parent.
 */
package com.ralletor.bg.core.expose.flexgen.panel;

public class FRPScrExpose_TJPPanel extends FRPUnscrExpose_TJPPanel {

    private static final long serialVersionUID = 1L;

    public FRPScrExpose_TJPPanel() {
        super(true);
    }
}
