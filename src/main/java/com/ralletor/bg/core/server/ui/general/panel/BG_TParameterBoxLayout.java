package com.ralletor.bg.core.server.ui.general.panel;

/**
 * BG_TParameterBoxLayout is a BG_TLineBoxLayout for parameters.
 */
public class BG_TParameterBoxLayout extends BG_TLineBoxLayout {

    /**
     * Creates a BG_TParameterBoxLayout with no spacing between Components.
     */
    public BG_TParameterBoxLayout() {
        // Passes an explicit zero gap to BG_TLineBoxLayout instead of using a no-argument super
        // constructor.
        super(0);
    }

    /**
     * Creates a BG_TParameterBoxLayout with a specific spacing between Components.
     *
     * @param gap the number of pixels to insert between Components
     */
    public BG_TParameterBoxLayout(int gap) {
        super(gap);
    }
}
