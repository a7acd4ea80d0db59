/*
 * Options panel that passes a new Frip2JDF_TModel to its superclass and overrides update with an
 * empty body.
 */
package com.ralletor.bg.core.expose.Frip2JDF.panel;

import com.ralletor.bg.core.server.ui.tgf.TGF_TAbstractOptionsPanel;

public class Frip2JDF_TOptionsPanel extends TGF_TAbstractOptionsPanel{

    public Frip2JDF_TOptionsPanel() {
        super(new Frip2JDF_TModel());
    }
    @Override
    public void update() {
    }

    
}
