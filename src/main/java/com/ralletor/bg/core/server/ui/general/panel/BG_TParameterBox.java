package com.ralletor.bg.core.server.ui.general.panel;

/**
 * BG_TParameterBox is a BG_TLineBox for parameters.
 */
public class BG_TParameterBox extends BG_TLineBox {

    /**
     * Creates a BG_TParameterBox with no spacing between Components.
     */
    public BG_TParameterBox() {
        // Passes an explicit zero gap to BG_TLineBox instead of using a no-argument super
        // constructor.
        super(0);
    }

    /**
     * Creates a BG_TParameterBox with a specific spacing between Components.
     *
     * @param gap the number of pixels to insert between Components
     */
    public BG_TParameterBox(int gap) {
        super(gap);
    }
}
